package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Fallback that shows the track info dialog with only the item's title and description, all other info fields
 * blank.
 */
final class ShowDefaultTrackInfo implements Runnable {
    final Audio305313 owner;
    final AudioItem item;

    ShowDefaultTrackInfo(final Audio305313 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio305313.DIALOG_GETTING_TRACK_INFO);
        this.owner.finishTrackInfoRequest();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio305313.DIALOG_TRACK_INFO);
    }
}
