/*
 * By default onInfoFailed drops the error text and reports no tags, so an implementer needs only
 * onTrackInfo.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Receives the tags of a track; null when there are none.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);

    default void onInfoFailed(String error) {
        onTrackInfo(null);
    }
}
