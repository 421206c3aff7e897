/*
 * Passes the changed entry's URI together with its new CacheItem.CacheState.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Told when a cache entry's state changes.
 */
public interface StatusListener {

    void onStatusChanged(String uri, CacheItem.CacheState state);
}
