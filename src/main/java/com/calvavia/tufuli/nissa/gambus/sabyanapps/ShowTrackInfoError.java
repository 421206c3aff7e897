package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports the failure with a long toast instead of showing track info.
 */
final class ShowTrackInfoError implements Runnable {
    final Audio305313 owner;

    ShowTrackInfoError(final Audio305313 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio305313.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
