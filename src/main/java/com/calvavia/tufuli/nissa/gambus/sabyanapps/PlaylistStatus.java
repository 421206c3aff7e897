/*
 * Lists the states a playlist passes through while loading, saving and expanding, with a failure
 * and a cancellation outcome for each.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * The step a playlist manager is at, stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
