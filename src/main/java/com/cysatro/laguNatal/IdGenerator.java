package com.cysatro.laguNatal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes, so one PendingIntent never replaces another.
 */
public class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    public static int next() {
        return LAST.incrementAndGet();
    }
}
