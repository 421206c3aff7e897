package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class Audio306114$18 implements Runnable {

	final AudioItem item;
	final Audio306114 owner;

	Audio306114$18(Audio306114 simplecontroller, AudioItem audioitem) {
		owner = simplecontroller;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows only the item's title and description. The other fields are cleared so earlier
		// values are not shown.
		owner.removeDialog(3);
		Audio306114.access$5300(owner);
		Audio306114.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio306114.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
