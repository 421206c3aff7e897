package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Fallback that shows dialog 2 with only the item's title and description, all other info fields
 * blank.
 */
final class ShowDefaultTrackInfo implements Runnable {
    final Audio305313 owner;
    final AudioItem item;

    ShowDefaultTrackInfo(final Audio305313 audio305313, final AudioItem audioItem) {
        this.owner = audio305313;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        final Audio305313 owner = this.owner;
        // Chained assignment blanks the artist, album, year and shoutcast fields in one line.
        this.owner.trackInfoShoutcast = (owner.trackInfoYear = (owner.trackInfoAlbum = (this.owner.trackInfoArtist = "")));
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoFields();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
