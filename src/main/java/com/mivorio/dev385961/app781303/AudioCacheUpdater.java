/*
 * Marks one cache entry as downloaded. For SET_DOWNLOADED it loads the AudioCacheMap named by
 * AUDIO_CACHE_FILENAME, sets the KEY entry's path, flag and DOWNLOADED status, and saves the map
 * back. It reports SAVED, CANCELLED or ERROR by local broadcast with the request's extras. Each
 * load and save gets a fresh CancelSignal, published in the volatile task field, so the CANCEL
 * action in onStartCommand and onDestroy on the main thread can stop it. On API 26+ onStartCommand
 * also puts the service in the foreground; onHandleIntent leaves the foreground after each
 * request.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the signal of the step now running, set before each load and save; volatile because
     * the main thread reads it while the worker writes it.
     */
    private volatile CancelableTask task;
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * True only between startForeground in onStartCommand and the next stopForeground.
     */
    private boolean foreground;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Sent when load or save returns with its signal cancelled; the copied extras let receivers
     * match it to the request.
     */
    private void broadcastCancelled(Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev385961.app781303.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for a load IOException, and through the fallback at the end of SET_DOWNLOADED for a
     * missing or empty extra or a failed save.
     */
    private void broadcastError(Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev385961.app781303.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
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
        // Every path that has already broadcast leaves with break handling. That skips the
        // fallback broadcastError but still reaches the stopForeground at the end.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            // Only SET_DOWNLOADED does work. CANCEL reaches the empty branch below, and any other
            // action or a null intent ends with no broadcast.
            if ("com.mivorio.dev385961.app781303.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.AUDIO_CACHE_FILENAME");
                // A null or empty filename, key or path falls out of these nested ifs to the ERROR
                // broadcast below.
                if (filename != null && filename.length() > 0) {
                    final String key = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.KEY");
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.PATH");
                        if (path != null && path.length() > 0) {
                            // Starts empty, so when the file does not exist yet the entry is added
                            // to a fresh map.
                            AudioCacheMap audioCacheMap = new AudioCacheMap();

                            // Load the existing cache map. The worker keeps its own
                            // reference, since onDestroy may clear the field meanwhile.
                            CancelableTask signal = new CancelSignal();
                            task = signal;
                            try {
                                // A load that returns cancelled sends CANCELLED and skips the
                                // save; task is cleared on every exit from this step.
                                audioCacheMap.load(this, filename, signal);

                                if (signal.isCancelled()) {
                                    // A cancellation occurred.
                                    broadcastCancelled(intent);
                                    task = null;
                                    break handling;
                                } else {
                                    task = null;
                                }
                            } catch (FileNotFoundException e) {
                                // Ignored; the item is still marked and saved below.
                            } catch (IOException e) {
                                // FileNotFoundException is caught first, so only other
                                // IOExceptions end here with ERROR, and no save follows.
                                e.printStackTrace();
                                broadcastError(intent);
                                task = null;
                                break handling;
                            }

                            // Mark this item in the cache as downloaded.
                            audioCacheMap.setPath(key, path);
                            // For example, KEY "a" with PATH "/x" leaves entry "a" with path "/x",
                            // flag true and status DOWNLOADED before the save.
                            audioCacheMap.setFlag(key, true);
                            audioCacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                            if (filename != null && filename.length() > 0) {
                                // Save the cache map.
                                signal = new CancelSignal();
                                // A new signal for the save step, published so a CANCEL arriving
                                // now stops the save rather than the finished load.
                                task = signal;
                                try {
                                    // Writes the updated map back to the same filename it was
                                    // loaded from.
                                    audioCacheMap.save(this, filename, signal);

                                    // Check for cancellation.
                                    if (signal.isCancelled()) {
                                        // A cancellation occurred.
                                        broadcastCancelled(intent);
                                        // After a cancelled save the method exits here.
                                        break handling;
                                    } else {
                                        task = null;
                                    }

                                    // No cancellation occurred, so this was a success.
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.mivorio.dev385961.app781303.AudioCacheUpdater.broadcast.SAVED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcast.putExtras(intent.getExtras());
                                    }
                                    // Success is reported only when save returned without a
                                    // cancel.
                                    broadcastManager.sendBroadcast(broadcast);
                                    break handling;
                                } catch (IOException e) {
                                    // A save IOException falls out of the block to the shared
                                    // ERROR broadcast below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Reached only when SET_DOWNLOADED did not end in SAVED, CANCELLED or a load
                // error.
                broadcastError(intent);


            } else if ("com.mivorio.dev385961.app781303.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }

        // Leaves the foreground once the request has been handled, whatever the outcome.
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
                // Every non-null intent, CANCEL included, promotes the service with the same
                // "saving" notification the saver uses.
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
            // Cancels whichever step is running, then stops the service; onDestroy cancels again
            // and clears task.
            if (action != null && action.equals("com.mivorio.dev385961.app781303.AudioCacheUpdater.action.CANCEL")) {
                if (task != null) {
                    task.cancel();
                }

                this.stopForeground(true);
                foreground = false;

                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued here and later reaches the empty CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
