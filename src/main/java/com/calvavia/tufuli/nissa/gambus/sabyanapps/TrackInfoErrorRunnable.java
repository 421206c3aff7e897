package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.widget.Toast;

/**
 * <p>
 * Removes the "getting track info" dialog and shows a toast that the
 * track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private Audio305313 activity;

    TrackInfoErrorRunnable(Audio305313 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio305313.DIALOG_GETTING_TRACK_INFO);
        // This touches dialogs and shows a toast, so it must run on the main thread.
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
