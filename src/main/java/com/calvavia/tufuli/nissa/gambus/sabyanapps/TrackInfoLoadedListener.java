package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Fills the owner's track info fields for the item and replaces the progress dialog with the
 * track info dialog. A null TrackInfo leaves artist, album and year empty.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio305313 owner;
    final AudioItem item;

    TrackInfoLoadedListener(final Audio305313 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(Audio305313.DIALOG_GETTING_TRACK_INFO);
        this.owner.finishTrackInfoRequest();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, even when track info was found.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The fields must be set before the refresh and before the dialog is shown, or the dialog
        // shows the cleared values.
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio305313.DIALOG_TRACK_INFO);
    }
}
