package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Closes dialog 3 and opens dialog 2 with the track's details. Title and description always come
 * from the item.
 */
final class Audio306127$17 implements TrackInfoListener {
  final Audio306127 activity;
  final AudioItem item;

  Audio306127$17(Audio306127 paramAudioMain, AudioItem paramAudioItem) {
    activity = paramAudioMain;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    activity.removeDialog(3);
    Audio306127.access$5300(activity);
    activity.trackInfoTitle = item.title;
    if (paramTrackInfo != null) {
      activity.trackInfoArtist = paramTrackInfo.artist;
      activity.trackInfoAlbum = paramTrackInfo.album;
      activity.trackInfoYear = paramTrackInfo.year;
    } else {
        // Blanked so values from a previously shown track do not carry over.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio306127.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio306127.access$5500(activity);
    activity.showDialog(2);
  }
}
