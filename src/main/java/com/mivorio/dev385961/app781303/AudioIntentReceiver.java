/*
 * Receives broadcasts but does nothing with them, since onReceive has an empty body.
 */
package com.mivorio.dev385961.app781303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
