/*
 * Implements CancelableTask with a one-way flag: once cancel is called, isCancelled stays true.
 */
package com.mivorio.dev385961.app781303;

/** A cancel flag set on one thread and read on another. */
public class CancelSignal implements CancelableTask
{
    /**
     * Volatile, so a worker thread sees a cancel made on another thread without any locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
