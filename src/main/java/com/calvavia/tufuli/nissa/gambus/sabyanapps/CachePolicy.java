/*
 * Both checks pass only when external storage reports MEDIA_MOUNTED, so read-only or absent
 * storage stops caching and resumed downloads alike.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.os.Environment;

/**
 * When the audio cache may store files and restart queued downloads.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean canResumeDownloads() {
        return isStorageWritable();
    }
}
