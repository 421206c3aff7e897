/*
 * Hands out increasing ints from one atomic counter, so concurrent callers never share a code; the
 * first is 1001.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each used once.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
