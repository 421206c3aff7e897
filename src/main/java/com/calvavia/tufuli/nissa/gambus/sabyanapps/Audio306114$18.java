/*
 * Removes dialog 3 and shows dialog 2 for one item, giving only its title and description and no
 * looked-up details.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class Audio306114$18 implements Runnable {

	final AudioItem item;
	final Audio306123 owner;

	Audio306114$18(Audio306123 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// Emptying these fields keeps details from an earlier item from showing.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
