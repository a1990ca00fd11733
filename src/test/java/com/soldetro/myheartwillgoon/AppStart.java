/*
 * Runs as a Robolectric test method to drive the app's screen. Host starts the activity and
 * settles it. The decor view is then measured and laid out at a fixed size, so the list and the
 * controls have children and bounds before they are printed and drawn into a bitmap. printControls
 * walks the music controls tree depth first.
 */
package com.soldetro.myheartwillgoon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android does, with Robolectric as the host (README: the start command): prints
 * what the screen shows and saves a screenshot to target/screenshot.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        // get() returns the activity after Host.start has set it up and run all queued work.
        Audio246661 screen = new Host().start().get();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());

        View root = screen.getWindow().getDecorView();
        // The explicit measure and layout give the views sizes, which the list needs to lay out
        // rows and the drawing needs to produce pixels; 480 by 800 is also the bitmap's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only the rows the list laid out within that height are printed, not every track.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        printControls((ViewGroup) screen.findViewById(R.id.music_controls));

        // The native graphics mode set on the class makes this draw real pixels. target/ must
        // already exist, or FileOutputStream throws and the method fails.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printControls(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Groups are entered whatever their visibility; only leaf views are checked for
            // VISIBLE.
            if (child instanceof ViewGroup) {
                printControls((ViewGroup) child);
            } else if (child.getVisibility() == View.VISIBLE) {
                // Text views print their text, and other views print their content description.
                CharSequence text = child instanceof TextView ? ((TextView) child).getText()
                        : child.getContentDescription();
                // getResourceEntryName needs a real id, so every visible leaf under music_controls
                // must have one or this call throws.
                System.out.println("Control " + child.getResources().getResourceEntryName(child.getId())
                        + ": " + (text == null ? "" : text));
            }
        }
    }
}
