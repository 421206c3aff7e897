/*
 * Handles a track-info lookup for one AudioItem. It closes dialog 3 and ends the pending request,
 * then fills the activity's track-info fields from the result and shows dialog 2.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class Audio306123$17 implements TrackInfoListener
{
	
	final Audio306123 activity;
	
	final AudioItem item;
	
	Audio306123$17(Audio306123 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			// A null result still opens the dialog, showing the item's title and description with
			// blank artist, album and year.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
