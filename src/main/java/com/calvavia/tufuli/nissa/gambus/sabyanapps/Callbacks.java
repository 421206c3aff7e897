/*
 * Only groups the listener type: a result arrives as an ItemResult, and errors are ignored unless
 * onError is overridden.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * Listeners of the live-stream statistics lookup.
 */
public final class Callbacks {

    private Callbacks() {
    }

    public interface CallbackListener {

        void onResult(ItemResult result);

        /** Codes -1 and -3: the statistics page could not be read. */
        default void onError(String url, int code) {
        }
    }
}
