/*
 * Carries one statistics result as plain fields, with a shared empty instance.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * The statistics of a live stream: whether it is on air, its listeners, bitrate and song title.
 */
public final class ItemResult {

    private static final ItemResult EMPTY = new ItemResult();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static ItemResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        // Never returns null, even when the package-visible field has been set to null.
        return songTitle != null ? songTitle : "";
    }
}
