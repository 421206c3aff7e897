package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Fills the owner's track info fields for the item and replaces dialog 3 with dialog 2. A null
 * TrackInfo leaves artist, album and year empty.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio305313 owner;
    final AudioItem item;

    TrackInfoLoadedListener(final Audio305313 audio305313, final AudioItem audioItem) {
        this.owner = audio305313;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            final Audio305313 owner2;
            final Audio305313 owner = owner2 = this.owner;
            final String s = "";
            owner2.trackInfoArtist = s;
            owner.trackInfoAlbum = s;
            owner.trackInfoYear = s;
        }
        // The shoutcast field is always cleared here, even when track info was found.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The fields must be set before the refresh and before the dialog is shown, or the dialog
        // shows the cleared values.
        this.owner.refreshTrackInfoFields();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
