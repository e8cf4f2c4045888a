/*
 * Keeps a static reference to the running Application, set in onCreate, for helpers that have no
 * context.
 */
package com.mivorio.dev385961.app781303;

import android.app.Application;

/** The application; gives its context to code that has none of its own. */
public class MivorioApplication extends Application
{
    private static MivorioApplication instance;

    public static MivorioApplication getInstance()
    {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }
}
