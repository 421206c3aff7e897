/*
 * Gives a screen's display label, taken from the activity's title with the application's label as
 * fallback, and a default colour resolved from the theme's colorPrimary attribute.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.app.Activity;
import android.content.Context;

/**
 * The label of a screen, and the colour a screen uses when it is given none.
 */
public final class ActivityLabels {

    private ActivityLabels() {
    }

    /** The screen's title; the colour does not change the label. */
    public static String getLabel(Context context, int color) {
        if (context instanceof Activity && ((Activity) context).getTitle() != null) {
            return ((Activity) context).getTitle().toString();
        }
        // Reached for any context that is not an Activity, or for an activity whose title is null;
        // the application's manifest label is used instead.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's primary colour. */
    public static int getDefault(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }
}
