/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the owner.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.widget.Toast;

final class Audio306114$19 implements Runnable {

	final Audio306123 owner;

	Audio306114$19(Audio306123 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
