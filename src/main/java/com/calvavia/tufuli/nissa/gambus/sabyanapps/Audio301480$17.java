/*
 * TrackInfoListener that copies one item's details into the activity's track fields and switches
 * from dialog 3 to dialog 2; for a null TrackInfo it takes the same steps as Audio301480$18.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Closes dialog 3 and opens dialog 2 with the track's details. Title and description always come
 * from the item.
 */
final class Audio301480$17 implements TrackInfoListener {
  final Audio301480 activity;
  final AudioItem item;

  Audio301480$17(Audio301480 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.finishTrackInfoRequest();
    activity.trackTitle = item.title;
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    } else {
        // Blanked so values from a previously shown track do not carry over.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
    }
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    // The fields are filled first because showDialog creates or prepares the dialog during this
    // call, and the dialog then reads these values.
    activity.showDialog(2);
  }
}
