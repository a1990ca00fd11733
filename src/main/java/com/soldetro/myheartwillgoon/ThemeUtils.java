/*
 * Wraps theme attribute lookups: resolving an attribute to a resource id, building a standalone
 * theme from a style, and reading colour attributes. The colour readers share one private helper
 * that always recycles its TypedArray.
 */
package com.soldetro.myheartwillgoon;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and themes named by theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that attr names in the context's theme, 0 when it names none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, attribute references are followed to their final value
        // before resourceId is read.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A new theme made of the style themeResId. */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        // newTheme starts empty, so only the attributes that themeResId sets are present; force
        // set to true lets them override any already there.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour, the colour of text and icons on a bar of that theme. */
    public static int getPrimaryColor(Resources.Theme theme) {
        // Falls back to opaque white when the theme defines no such colour.
        return getColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour attr names in the context's theme, 0 when it names none. */
    public static int getAttrColor(Context context, int attr) {
        // A fallback of 0 is also fully transparent, so callers cannot tell a missing attribute
        // from a transparent colour.
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // Index 0 of the returned array is attr, the only attribute asked for. The finally
        // recycles the array after the colour has been read, as TypedArray requires.
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
