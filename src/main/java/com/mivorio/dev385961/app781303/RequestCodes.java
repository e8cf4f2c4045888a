/*
 * next() hands out codes one above the last through a shared AtomicInteger, so concurrent callers
 * never receive the same code within a process.
 */
package com.mivorio.dev385961.app781303;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so two that differ only in their extras do not match. They
 * start from the clock, so a new process does not give again the codes of the one before.
 */
public final class RequestCodes
{
    /**
     * Seeded with the current time in whole seconds, cast to int.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodes() {}

    public static int next()
    {
        return last.incrementAndGet();
    }
}
