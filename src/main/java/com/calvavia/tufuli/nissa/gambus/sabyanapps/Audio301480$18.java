/*
 * Runnable that removes dialog 3, ends the track-info request and opens dialog 2 with only the
 * item's own title and description, as Audio301480$17 does for a null TrackInfo.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * The fallback used when no track info is available. It clears artist, album, year and shoutcast
 * so stale values are not shown.
 */
final class Audio301480$18 implements Runnable {
  final Audio301480 activity;
  final AudioItem item;

  Audio301480$18(Audio301480 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.finishTrackInfoRequest();
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
