/*
 * Plain holder with four public text fields that the tag-reading tasks fill and the listeners
 * read.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Tag information of a track, as read by the info tasks.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
}
