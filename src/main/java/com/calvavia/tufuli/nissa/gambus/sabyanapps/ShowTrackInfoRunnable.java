package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * <p>
 * Shows the track info dialog for the given item without any fetched
 * track info, using only the item's own title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
    private Audio305313 activity;
    private AudioItem item;

    ShowTrackInfoRunnable(Audio305313 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio305313.DIALOG_GETTING_TRACK_INFO);
        activity.finishTrackInfoRequest();
        // No info was fetched, so only the item's own title and description are shown, and the
        // other fields are blank.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio305313.DIALOG_TRACK_INFO);
    }
}
