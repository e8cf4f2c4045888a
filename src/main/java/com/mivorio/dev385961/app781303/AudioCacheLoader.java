/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and reports
 * the outcome by local broadcast. For each request, onHandleIntent makes a new map and a new
 * cancel signal. It keeps the signal in task so that onDestroy, running on the main thread, can
 * cancel it, and it clears the signal once the request is done.
 */
package com.mivorio.dev385961.app781303;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map file named by the FILENAME extra on the IntentService worker thread. A
 * loaded map is registered with AudioCacheService under that name before LOADED is broadcast, so
 * the service finds it. The outcome is a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast that
 * carries the request's extras (MERGE_AND_DELETE among them); CANCELLED when the service is
 * destroyed during the load.
 */
public class AudioCacheLoader extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the signal of the load in progress, and null between requests.
     */
    private CancelableTask task;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Signals a load that is still running before the service is torn down.
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }

    /**
     * The action ends in the result name, for example "...AudioCacheLoader.broadcast.LOADED".
     * Copying every request extra lets a receiver match the reply to its request.
     */
    private void broadcast(String result, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev385961.app781303.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FILENAME");
        // A missing or empty name is answered with ERROR before any file is touched.
        if (filename == null || filename.length() == 0) {
            broadcast("ERROR", intent);
            return;
        }
        AudioCacheMap audioCacheMap = new AudioCacheMap();
        // A new signal per request means a cancel reaches only the load that was running when
        // onDestroy fired.
        final CancelableTask signal = new CancelSignal();
        task = signal;
        try {
            audioCacheMap.load(this, filename, signal);
            // A cancelled load may hold only part of the entries, so it is reported but never
            // registered.
            if (signal.isCancelled()) {
                broadcast("CANCELLED", intent);
            } else {
                AudioCacheService.registerCache(filename, audioCacheMap);
                broadcast("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
        task = null;
    }
}
