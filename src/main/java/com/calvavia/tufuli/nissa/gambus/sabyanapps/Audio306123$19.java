/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.widget.Toast;

final class Audio306123$19 implements Runnable
{
	
	final Audio306123 activity;
	
	Audio306123$19(Audio306123 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
