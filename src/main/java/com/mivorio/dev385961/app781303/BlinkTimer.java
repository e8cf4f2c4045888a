/*
 * Repeats a task on the main thread by wrapping it in a Runnable that posts itself again after
 * each run while running stays true.
 */
package com.mivorio.dev385961.app781303;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set. The owner starts it by
 * posting runnable with handler and setting running, and stops it by removing runnable and
 * clearing running.
 */
public class BlinkTimer
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public boolean running;
    public long interval = 500L;

    public BlinkTimer(final Runnable task)
    {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // This posts the wrapper rather than task, so each run schedules the next one.
                // Because running is checked after the task, a task that clears it ends the chain.
                // The interval is read on every run, so a change takes effect from the next post.
                if (running) handler.postDelayed(this, interval);
            }
        };
    }
}
