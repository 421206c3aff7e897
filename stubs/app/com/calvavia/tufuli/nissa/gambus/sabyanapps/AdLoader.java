package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows a plain placeholder where the
 * content ad would be, and loads nothing.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadInto(Activity activity, LinearLayout container) {
        if (container == null || container.getChildCount() > 0) {
            return;
        }
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        container.addView(placeholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 48));
    }

    public static void reset() {
    }
}
