/*
 * Holds the mutable state of one cached track: its CacheState, its file name and two counters,
 * plus one shared empty instance.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * One entry of the audio cache: the state of its track and its stored file.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The cached file is there and may be used. */
    public boolean onExternalStorage;
    public String fileName;
    public int progress;
    public int position;

    public static CacheItem emptyItem() {
        // Every call returns the same object, so a change made to it is seen by all callers.
        return EMPTY;
    }
}
