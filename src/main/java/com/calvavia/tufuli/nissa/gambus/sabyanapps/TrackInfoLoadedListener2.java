/*
 * Runs when a track-info lookup ends for one AudioItem: it closes the progress dialog, writes the
 * item's values and the tag values into Audio305313's track-info fields, and opens the track-info
 * dialog. Through the default onInfoFailed, a failure arrives here as null tags and shows the same
 * dialog with blank tag fields.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * <p>
 * This class functions as a closure for the purposes of getting TrackInfo
 * and then showing it. We capture the activity and the item for which the
 * track info was requested, fill in the track info fields of the activity
 * and show the track info dialog.
 */
final class TrackInfoLoadedListener2 implements TrackInfoListener {
    AudioItem item;
    Audio305313 activity;

    TrackInfoLoadedListener2(Audio305313 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio305313.DIALOG_GETTING_TRACK_INFO);
        // Old fields are cleared first, so values from an earlier item cannot remain.
        activity.finishTrackInfoRequest();

        // The title comes from the item, not from the tags, so the playlist's title is shown even
        // when tags were found.
        activity.trackInfoTitle = item.title;

        // Without fetched info, artist, album and year are blank instead of stale.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // This path never has Shoutcast info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll reset and the flag come before showDialog, so the dialog is built from this
        // item's state.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio305313.DIALOG_TRACK_INFO);
    }
}
