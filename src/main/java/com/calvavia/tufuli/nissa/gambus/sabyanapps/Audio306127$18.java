package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * The fallback used when no track info is available. It clears artist, album, year and shoutcast
 * so stale values are not shown.
 */
final class Audio306127$18 implements Runnable {
  final Audio306127 activity;
  final AudioItem item;

  Audio306127$18(Audio306127 paramAudioMain, AudioItem paramAudioItem) {
    activity = paramAudioMain;
    item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio306127.access$5300(activity);
    Audio306127.access$5500(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio306127.access$5100(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
