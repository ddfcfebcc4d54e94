/*
 * Static helpers that resolve theme attributes to resource ids and colours. getThemeColors builds
 * the {primary, secondary} array that getTextColor and getDimmedColor then read.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute names, or 0 when the theme lacks it.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references through to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme's text colours: {primary, secondary}.
     */
    static int[] getThemeColors(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        // Each fallback applies on its own when the theme defines no such colour.
        int[] colors = new int[]{a.getColor(0, Color.WHITE), a.getColor(1, Color.LTGRAY)};
        // The TypedArray must be recycled after use, so the colours are read out first.
        a.recycle();
        return colors;
    }

    static int getTextColor(int[] colors) {
        // Index 0 is the primary colour, as built by getThemeColors.
        return colors[0];
    }

    /**
     * The theme's secondary text colour, or the given colour when the theme has none.
     */
    static int getDimmedColor(int[] colors, int color) {
        return colors.length > 1 ? colors[1] : color;
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // A colour resource is looked up by its id; a literal colour in the theme has no
            // resource id and its data is the colour itself.
            return value.resourceId != 0
                    ? context.getResources().getColor(value.resourceId) : value.data;
        }
        return Color.BLACK;
    }
}
