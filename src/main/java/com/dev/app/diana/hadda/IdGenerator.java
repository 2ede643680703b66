/*
 * Keeps one process-wide atomic counter and returns its next value, so ids stay distinct across
 * threads without locking.
 */
package com.dev.app.diana.hadda;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique, increasing ids for the life of the process. The screens use them as
 * PendingIntent request codes: two PendingIntents whose intents differ only in their extras would
 * otherwise be taken for the same one.
 */
public class IdGenerator {
    /**
     * Starts at 0, so the first id handed out is 1.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
