package com.cysatro.laguNatal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the colours the player controls are tinted with from the app's themes.
 */
public class ThemeUtils {

    /** The resource an attribute of the context's theme points at, 0 when the theme has none. */
    public static int resolveAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A new theme with the style applied. */
    public static Resources.Theme resolveTheme(final Context context, final int themeResId) {
        final Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getPrimaryColor(final Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryColor(final Resources.Theme theme, final int fallbackColor) {
        return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    /** The colour value of a colour attribute of the context's theme, e.g. colorPrimary. */
    public static int resolveColor(final Context context, final int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(final Resources.Theme theme, final int attr, final int fallbackColor) {
        final TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        try {
            // A colour state list gives its default colour.
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }
}
