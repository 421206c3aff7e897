/*
 * Calls a given Runnable every half second on the main thread between start and stop: loop runs
 * the tick and reposts itself through a Handler on the main Looper for as long as the running flag
 * is set.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between start and stop.
 */
public class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one period after start, not at once, and the running guard
            // keeps a second start from posting a second chain.
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
