/*
 * Saves an AudioCacheMap, fetched from AudioCacheService by the FILENAME extra, to that file on
 * the IntentService worker thread. It reports the outcome as a local SAVED, CANCELLED or ERROR
 * broadcast carrying the request's extras. onStartCommand runs on the main thread: on API 26+ it
 * puts the service in the foreground under the low-importance channel that onCreate creates. A
 * CANCEL action trips the running save's signal and stops the service. The volatile task field is
 * the only handle shared between that main-thread cancellation and the worker.
 */
package com.mivorio.dev385961.app781303;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
    /**
     * Set in onCreate; delivers the outcome broadcasts only to receivers registered in this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker in onHandleIntent and read on the main thread by onStartCommand and
     * onDestroy, hence volatile; null until the first save starts.
     */
    private volatile CancelableTask task;
    /**
     * AudioCacheUpdater uses the same channel id and notification id, so both services post under
     * one channel.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * True only between startForeground in onStartCommand and the next stopForeground; it keeps
     * stopForeground from being called when the service was never promoted.
     */
    private boolean foreground;

    public AudioCacheSaver()
    {
        // IntentService uses this name for its worker thread.
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance means the notification makes no sound; lights and vibration are also
            // switched off below.
            int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        // Trips the signal so a save still running on the worker can stop early once the service
        // is destroyed.
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (foreground) {
            this.stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // CANCEL was acted on in onStartCommand; its queued copy does nothing here.
        if ("com.mivorio.dev385961.app781303.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FILENAME");
        // A null map, or a null or empty filename, skips the save and goes straight to the ERROR
        // broadcast in the else branch.
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        if (audioCacheMap != null && filename != null && filename.length() > 0) {
            // The worker keeps its own reference, since onDestroy may clear the field meanwhile.
            final CancelableTask signal = new CancelSignal();
            task = signal;

            try {
                // Runs on the worker thread and can return normally after a cancel, so
                // isCancelled, not an exception, decides between CANCELLED and SAVED.
                audioCacheMap.save(this, filename, signal);

                if (signal.isCancelled()) {
                    // A cancellation occurred.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev385961.app781303.AudioCacheSaver.broadcast.CANCELLED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Copying the request's extras, FILENAME included, lets receivers tell
                        // which save the outcome belongs to.
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev385961.app781303.AudioCacheSaver.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcast);
                }
            } catch (IOException e) {
                // Any IOException from save is reported as ERROR rather than rethrown.
                e.printStackTrace();
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev385961.app781303.AudioCacheSaver.broadcast.ERROR");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev385961.app781303.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcast);
        }

        // Leaves the foreground once this request has been answered, whichever broadcast was sent.
        if (foreground) {
            this.stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Every non-null intent, CANCEL included, promotes the service with a "saving"
                // notification that has empty text and no timestamp.
                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // Cancel acts here on the main thread, because the worker may be busy inside save.
            // stopSelf then ends the service, and onDestroy cancels the task again.
            if (action != null && action.equals("com.mivorio.dev385961.app781303.AudioCacheSaver.action.CANCEL")) {
                if (task != null) {
                    task.cancel();
                }

                this.stopForeground(true);
                foreground = false;

                this.stopSelf();
            }
        }

        // super queues every intent, CANCEL included, for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
