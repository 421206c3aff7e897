/*
 * Takes looked-up track details for one item, removes dialog 3, stores title, artist, album, year
 * and description on the owner, then shows dialog 2.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class Audio306114$17 implements TrackInfoListener {

	final Audio306123 owner;
	final AudioItem item;

	Audio306114$17(Audio306123 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings so
		// values from an earlier item are not kept.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
