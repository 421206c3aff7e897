/*
 * Lists the calls a screen makes on the audio cache service. Nearly all are keyed by a track's
 * URI: setting state, pin, progress, position and priority, reading an entry or its path, and
 * starting, cancelling or deleting downloads. getFilePath and the two cache-file setters take file
 * names instead.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.app.PendingIntent;

/**
 * What the screens call on the bound audio cache service.
 */
public interface CacheServiceRef {

    void setCacheFile(String file);

    void setSharedCacheFile(String file);

    void setState(String uri, CacheItem.CacheState state);

    void setPinned(String uri, boolean pinned);

    void setProgress(String uri, int progress);

    boolean hasCacheItem(String uri);

    CacheItem getCacheItem(String uri);

    boolean isItemCached(String uri);

    String getItemPath(String uri);

    String getFilePath(String fileName);

    boolean download(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean delete(String uri);

    void setPosition(String uri, int ms);

    void setPriority(String uri, int priority);
}
