/*
 * Runnable for a failed track-info request: it removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.widget.Toast;

final class Audio301480$19 implements Runnable {
  final Audio301480 activity;

  Audio301480$19(Audio301480 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    // This runs after dialog 3 is removed, so no progress dialog stays open.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
