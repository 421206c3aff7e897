package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.os.AsyncTask;

/**
 * A lookup of track information off the main thread.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
