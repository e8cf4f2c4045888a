/*
 * Reports whether the active network is connected, getting the system service from the application
 * instance.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a network connection. */
public final class ConnectivityChecker
{
    private ConnectivityChecker() {}

    public static boolean isConnected()
    {
        // Needs MivorioApplication.onCreate to have run, because the context comes from its static
        // instance.
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, and that counts as not
        // connected.
        return (info != null) && info.isConnected();
    }
}
