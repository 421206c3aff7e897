/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with all
 * other fields blank, after closing dialog 3 and ending the pending request.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class Audio306123$18 implements Runnable
{
	
	final Audio306123 activity;
	
	final AudioItem item;
	
	Audio306123$18(Audio306123 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
