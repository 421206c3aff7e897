/*
 * Resolves theme attributes through the context's theme, following references so that an attribute
 * backed by a colour state list still yields one colour. Both lookups return 0 for "not found",
 * and getInactiveColor uses that 0 to fall back to the colour it is given.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points at, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The final true follows references, so an attribute pointing at another attribute ends at
        // the actual resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getForegroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    public static int getInactiveColor(Context context, int activeColor) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        // A theme without a secondary text colour returns the active colour unchanged, so
        // 0xFF000000 comes back as 0xFF000000.
        return color != 0 ? color : activeColor;
    }

    /** The colour an attribute of the theme gives, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal colour in the theme is held in data and has no resource id.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute names a resource such as a colour state list, and its default
        // colour is used.
        return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : 0;
    }
}
