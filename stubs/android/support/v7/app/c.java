/*
 * Stand-in for the alert dialog of an app-compat library that this app was built against under
 * other class names, which no registry serves. Written from the app's calls; the framework's
 * AlertDialog does the work.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /** What the dialog is built from. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    /** The builder: a.f is the title, a.k and a.l the negative button's text and listener. */
    public static class a {

        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** The dialog's content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** The positive button, labelled OK. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** The message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setOnCancelListener(a.cancelListener);
            if (a.positiveListener != null) {
                builder.setPositiveButton(android.R.string.ok, a.positiveListener);
            }
            if (a.k != null) {
                builder.setNegativeButton(a.k, a.l);
            }
            return builder.create();
        }
    }
}
