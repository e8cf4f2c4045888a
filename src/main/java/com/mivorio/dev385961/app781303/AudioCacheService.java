/*
 * Keeps one in-memory audio cache map current and drives downloads, loads and saves of it through
 * separate worker services, reporting each outcome to the app as local broadcasts. Requests arrive
 * as start commands or as direct calls through the binder. startDownload marks an entry QUEUED,
 * starts FileDownloader, raises the foreground notification and records the key in a pending set.
 * Receivers registered in onCreate take the workers' results, update the map's statuses and flags,
 * and lower the foreground count; at zero the map is saved if a status change or merge is newer
 * than the last save. Maps are kept per cache filename in a static registry, and loadingFile and
 * savingFile stop a second load or save of the same file from starting while one is under way.
 */
package com.mivorio.dev385961.app781303;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev385961.app781303.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the cache file whose map is currentCache, empty until switchCache sets it. Download
     * requests carry it so their results can be matched against it, and SAVE_CACHE and LOAD_CACHE
     * fall back to it when no filename is given.
     */
    String currentFile = "";
    /**
     * Filename of the load under way, or empty. loadFile skips a request for this same name. It is
     * cleared by a CANCELLED, FILE_NOT_FOUND or ERROR result naming it, or by a plain LOADED
     * result for the current file.
     */
    private String loadingFile;
    /**
     * Filename of the save under way, or empty. startSaver won't start a second save of it, and
     * saver results naming any other file are ignored.
     */
    private String savingFile;
    /**
     * File to load once the running save finishes, is cancelled or fails; the saver receiver loads
     * it then, and loadFile clears it once a load of that name starts.
     */
    private String pendingFile = "";

    /**
     * Source URIs whose download is under way, created lazily and set back to null whenever it
     * empties. isPending reads it both to turn away repeat requests and to decide whether a result
     * lowers the foreground count.
     */
    private Set<String> pendingDownloads;

    LocalBroadcastManager broadcastManager;

    /**
     * Optional extra listener, told of each item status change after the STATUS_CHANGE broadcast
     * has gone out.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Downloads started under the foreground notification that have not yet reported an end. Each
     * end decrements it; at zero the service saves if needed and leaves the foreground state.
     * Every decrement site clamps it back to zero, so an unmatched result can't leave it negative
     * for the next download.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    /**
     * Built once by notificationBuilder() and reused, so PROGRESS updates change only the text and
     * bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private long lastUpdateTime;
    private long lastSavedTime;

    /**
     * Turns the map's delete callbacks into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path when the file could not be removed. It is attached to each map made
     * current here.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener()
    {
        public final void onDelete(String key, String path, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map in use. It gets the delete listener at construction, but its status listener only in
     * onCreate. onDestroy detaches both listeners and sets the field to null, which is why the
     * public accessors and setters check for null first.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
    /**
     * Called for each status change in the current map: it stamps lastUpdateTime so the next
     * saveIfChanged sees unsaved state, broadcasts STATUS_CHANGE, then forwards to statusListener
     * if one is set.
     */
    private AudioCacheApi.StatusListener cacheItemListener = new AudioCacheApi.StatusListener()
    {
        public final void onStatusChanged(String key, CacheStatus status)
        {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Static, so maps outlive a single service instance and can be fetched by cache filename
     * through getCacheMap. It is created on the first registration as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Capacity given to each new AudioCacheMap created by this service.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Counts one more running download and shows or replaces the download notification. Every call
     * uses the same notification id, so a single notification is shown however many downloads run.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores cache under file, or removes the entry for file when cache is null; a null or empty
     * file name changes nothing. For example, registerCache("a", map) followed by
     * registerCache("a", null) makes getCacheMap("a") return null again.
     */
    public static void registerCache(String file, AudioCacheMap cache)
    {
        if ((file != null) && (file.length() > 0))
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null)
            {
                if (cache != null)
                {
                    cacheRegistry.put(file, cache);
                }
                else
                {
                    cacheRegistry.remove(file);
                }
            }
        }
    }

    /**
     * Writes a notfound_<filename> flag set to true into this service's private preferences;
     * apply() commits it in the background. It is used when a merge-and-delete load has consumed
     * the file or found none.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for filename, registering cache under that
     * name first so getCacheMap can return it. savingFile stays set until the saver receiver sees
     * a SAVED, CANCELLED or ERROR result for that same name.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0) && (cache != null))
        {
            // A request for the file already being saved is dropped. A different file replaces
            // savingFile, so results of the earlier save are then ignored by the saver receiver.
            if (!filename.equals(savingFile))
            {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saverIntent.putExtra("com.mivorio.dev385961.app781303.extra.FILENAME", filename);
                // The saver hands this back with SAVED: changes made after it are not yet saved.
                saverIntent.putExtra("com.mivorio.dev385961.app781303.extra.TIMESTAMP", System.currentTimeMillis());
                savingFile = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Returns the map registered for filename, or null for a null or empty name, a registry not
     * yet created, or a name never registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap cache = null;

        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheRegistry != null)
            {
                cache = cacheRegistry.get(filename);
            }
        }

        return cache;
    }

    /**
     * Saves the current map under currentFile only when a status change or merge is newer than the
     * last save; startSaver also ignores the call while currentFile is empty or the map is null.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * Tells listeners that no download was needed because the entry's file already exists at
     * toPath.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev385961.app781303.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private boolean hasPendingChanges()
    {
        // Both values are wall-clock milliseconds: lastUpdateTime is stamped by status changes and
        // merges, lastSavedTime with the start of the save that a SAVED result reports. Equal
        // values count as saved.
        return (lastUpdateTime > lastSavedTime);
    }

    /**
     * Lazily builds the shared builder on the audio_cache channel, the same id onCreate gives the
     * channel it creates. Low-key settings: alert only once, ongoing, no timestamp, the system
     * download icon.
     */
    private NotificationCompat.Builder notificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adds key to the pending set, creating the set when needed; adding a key already present
     * leaves a single copy.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    public AudioCacheService()
    {
    }

    /**
     * Hands clients a binder that wraps this instance, so bound callers can call the AudioCacheApi
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Sets up local broadcasting and the notification channel, makes sure there is a real current
     * map with the status listener attached, and registers one receiver each for downloader,
     * saver, loader and updater results. A receiver is created and registered only if its field is
     * still null.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on earlier releases the builder's own
        // settings apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced by a fresh one, so the listener below is
        // never attached to the shared instance.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }

        // Status changes made before this point reached no listener, so they were not broadcast
        // and did not stamp lastUpdateTime.
        currentCache.statusListener = cacheItemListener;

        if (downloaderReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev385961.app781303.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev385961.app781303.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.mivorio.dev385961.app781303.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.mivorio.dev385961.app781303.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev385961.app781303.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev385961.app781303.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.mivorio.dev385961.app781303.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev385961.app781303.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);
                // A freshly registered saver receiver starts with no save counted as running; the
                // loader below does the same for loads.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev385961.app781303.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.mivorio.dev385961.app781303.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.mivorio.dev385961.app781303.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev385961.app781303.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev385961.app781303.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.mivorio.dev385961.app781303.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev385961.app781303.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no late result runs against a half-torn-down service,
     * and a final save is requested before the map is dropped.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is cleared below, because it hands that map to the saver
        // and registers it by filename.
        saveIfChanged();

        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START only makes sure the service is running and SET_ITEM
     * does nothing here. Every branch returns START_NOT_STICKY, so the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev385961.app781303.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev385961.app781303.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FILENAME");
            // A missing or empty filename falls back to the current file; when both are empty,
            // filename stays empty or null and startSaver ignores it.
            if (((filename == null) || (filename.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0)))
            {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasPendingChanges is true; without
            // the extra, every request saves.
            if ((!intent.getBooleanExtra("com.mivorio.dev385961.app781303.extra.ONLY_IF_CHANGED", false)) || (hasPendingChanges()))
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev385961.app781303.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FILENAME");
            // Same fallback to the current file as SAVE_CACHE.
            if (((filename == null) || (filename.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0)))
            {
                filename = currentFile;
            }

            // Only a load of the current file is taken when it ends, so another file is made
            // current first; switchCache loads it unless its map is already registered.
            if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFile))
            {
                // merge is false here, so the entries of the map being replaced are not folded
                // into the new file's map.
                switchCache(filename, false);
            }
            else
            {
                // Reloads the current file; loadFile ignores a null or empty name and a file that
                // is already loading.
                loadFile(filename);
            }
        }
        else if (action.equals("com.mivorio.dev385961.app781303.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev385961.app781303.AudioCache.action.DOWNLOAD"))
        {
            // Extras pass straight through; a missing FROM_URI reaches startDownload as null,
            // which it rejects by returning false.
            final String fromUri = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev385961.app781303.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev385961.app781303.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app781303.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        else if (action.equals("com.mivorio.dev385961.app781303.AudioCache.action.DELETE"))
        {
            // deleteCache removes the cached file in the background and keeps the map entry,
            // cleared of its cached flag.
            final String fromUri = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FROM_URI");
            deleteCache(fromUri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the current map under filename, which need not be currentFile; the map is registered
     * under that name before the saver starts.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, currentCache);
    }

    /**
     * This setter and the ones below, setCacheFlag among them, forward to the current map and do
     * nothing once onDestroy has cleared it.
     */
    public final void setCacheProgress(final String fromUri, final int percentComplete)
    {
        if (currentCache != null)
        {
            currentCache.setProgress(fromUri, percentComplete);
        }
    }

    public final void setCacheStatusAt(final String fromUri, final int index, final CacheStatus status)
    {
        if (currentCache != null)
        {
            currentCache.setStatusAt(fromUri, index, status);
        }
    }

    public final void setCacheStatus(final String fromUri, final CacheStatus status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * Sent once a download's result is recorded in the current map, or once the updater has saved
     * it into another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev385961.app781303.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Makes filename the current file. With no registered map, a fresh empty map is registered
     * under the name and a load is started. With a registered map, it gets this service's
     * listeners and, when merge is true, first takes in the entries of the map being replaced.
     * currentFile is set last in both cases.
     */
    final void switchCache(String filename, boolean merge)
    {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            currentCache.statusListener = cacheItemListener;
            AudioCacheService.registerCache(filename, currentCache);
            loadFile(filename);
        }
        else
        {
            cache.deleteListener = cacheListener;
            cache.statusListener = cacheItemListener;
            // Merging is skipped when the registered map already is the current one, so a map
            // never merges into itself.
            if (merge && (currentCache != null) && (cache != currentCache))
            {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFile = filename;
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached on disk, or
     * when a new download was started; false for a null or empty URI, no current map, or no
     * connection. A started download stores a path made by the map and sends that path to
     * FileDownloader as TO_PATH.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // A repeat request for a key still pending counts as success without a second download or
        // a second foreground count.
        if (isPending(fromUri))
        {
            return true;
        }

        if (((currentCache != null) && (fromUri != null)) && (fromUri.length() > 0))
        {
            // Unless overwrite is set, an entry flagged cached whose file still exists is marked
            // READY and reported with ALREADY_IN_CACHE. A flagged entry whose file is gone falls
            // through to a fresh download.
            if (!overwrite)
            {
                if (currentCache.isCached(fromUri))
                {
                    final String toPath = currentCache.getPath(fromUri);
                    if (new File(toPath).exists())
                    {
                        currentCache.setStatus(fromUri, CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
            }
            // Without a connection nothing is queued and false is returned, even when the entry is
            // not cached.
            if (ConnectivityChecker.isConnected())
            {
                currentCache.setStatus(fromUri, CacheStatus.QUEUED);
                // The cache directory is made before the downloader writes into it; mkdirs leaves
                // an existing directory as it is.
                new File(currentCache.getDirectory()).mkdirs();
                final String toPath = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev385961.app781303.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev385961.app781303.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev385961.app781303.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev385961.app781303.extra.AUTOPLAY", autoplay);
                // The current file's name is read back from each downloader result, where the
                // receiver compares it with currentFile to tell results for this map from those
                // started under another cache file.
                intent.putExtra("com.mivorio.dev385961.app781303.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev385961.app781303.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                {
                    intent.putExtra("com.mivorio.dev385961.app781303.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always gets OVERWRITE false, whatever overwrite value this method
                // received.
                intent.putExtra("com.mivorio.dev385961.app781303.extra.OVERWRITE", false);

                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev385961.app781303.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The notification and its count are raised only where a download starts: each
                // DOWNLOADED, CANCELLED or ERROR result lowers the count again.
                startForegroundNotification(notificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);

                // From here isPending turns away a second request for the key until a DOWNLOADED,
                // CANCELLED or ERROR result, or the updater's result, removes it.
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * This getter and the ones further down read the current map and give a neutral value, an
     * empty string, false or an empty item, once onDestroy has cleared it.
     */
    public final String getCacheDirectory()
    {
        if (currentCache != null)
        {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when a current map exists, a connection is available and the URI is flagged
     * cached; otherwise false. An existing file is deleted on a FileDeleteTask and the outcome
     * handled in its callback; a file already gone just has the entry's flag cleared. An empty
     * stored path leaves the entry as it is but still returns true.
     */
    public final boolean deleteCache(final String fromUri)
    {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0) && (ConnectivityChecker.isConnected())
                && (currentCache.isCached(fromUri)))
        {
            final String cachePath = currentCache.getPath(fromUri);
            if ((cachePath != null) && (cachePath.length() > 0))
            {
                File cacheFile = new File(cachePath);
                if (cacheFile.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        public void onDeleted(boolean deleted)
                        {
                            if (deleted)
                            {
                                // The callback uses whatever map is current when it runs. On
                                // success the entry stays in the map, no longer flagged cached,
                                // and returns to READY.
                                currentCache.setFlag(fromUri, false);
                                currentCache.setStatus(fromUri, CacheStatus.READY);
                                broadcastDeleted(fromUri, cachePath);
                            }
                            else
                            {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, cachePath));
                            }
                        }
                    })
                            .execute(cachePath);
                }
                else
                {
                    currentCache.setFlag(fromUri, false);
                    currentCache.setStatus(fromUri, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The status travels as its enum name, a plain string, next to the URI under the FILE extra.
     */
    void broadcastStatusChange(final String fromUri, final CacheStatus status)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev385961.app781303.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    public final CacheItem getCacheItem(String key)
    {
        if (currentCache != null)
        {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasCacheEntry(final String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.hasEntry(fromUri);
        }
        return false;
    }

    public final boolean isCached(final String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.isCached(fromUri);
        }
        return false;
    }

    public final String getCachePath(final String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    public final String getCacheKey(final String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getKey(fromUri);
        }
        return "";
    }

    /**
     * Carries only the filename that finished loading.
     */
    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev385961.app781303.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both a cancelled save and a cancelled load; the broadcast carries only the
     * filename, not which of the two ended.
     */
    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev385961.app781303.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Starts AudioCacheLoader for filename unless that same file is already loading. Starting the
     * load clears pendingFile when it names the same file, so the saver receiver won't load it a
     * second time.
     */
    final void loadFile(String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (!filename.equals(loadingFile))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev385961.app781303.extra.FILENAME", filename);
                loadingFile = filename;
                startService(loaderIntent);
                if (filename.equals(pendingFile))
                {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Sent from the map's delete listener and after deleteCache has removed a file.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev385961.app781303.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    public final void setCacheFlag(final String fromUri, final boolean cached)
    {
        if (currentCache != null)
        {
            currentCache.setFlag(fromUri, cached);
        }
    }

    /**
     * ERROR with an empty FILE extra and no message, used wherever there is no message to pass on.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev385961.app781303.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * ERROR carrying a readable message and the URI it concerns.
     */
    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev385961.app781303.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * False for a null URI and whenever the set has been dropped after emptying.
     */
    final boolean isPending(final String fromUri)
    {
        return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
    }

    /**
     * Applies downloader results to the current map. A result counts for this map when its
     * AUDIO_CACHE_FILENAME equals currentFile or, failing that, when the current map already has
     * an entry for the URI. A DOWNLOADED result naming another cache file is also handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            final String audioFilename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.AUDIO_CACHE_FILENAME");
            // A null filename makes this false; an empty filename matches only while currentFile
            // is also empty.
            final boolean currentDownloader = ((audioFilename != null) && (audioFilename.equals(currentFile)));

            // Status becomes DOWNLOADING, the key is added to the pending set, and the event is
            // re-broadcast under this service's own action with the same URI and path.
            if ("com.mivorio.dev385961.app781303.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((currentDownloader) || (currentCache.hasEntry(fromUri)))
                    {
                        final String toPath = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev385961.app781303.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev385961.app781303.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.mivorio.dev385961.app781303.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((currentDownloader) || (currentCache.hasEntry(fromUri)))
                    {
                        final String toPath = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.TO_PATH");
                        // Flagged cached before the status change, so listeners reacting to the
                        // DOWNLOADED status already see the flag set.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheStatus.DOWNLOADED);

                        // A download for another named cache file autoplays once the updater
                        // has saved it (below), so not here as well.
                        if ((currentDownloader || (audioFilename == null) || audioFilename.isEmpty())
                                && intent.getBooleanExtra("com.mivorio.dev385961.app781303.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app781303.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce)
                                {
                                }
                            }
                        }

                        // Read before the key is removed from the pending set just below;
                        // afterwards isPending would be false for it.
                        boolean adjustForeground = (currentDownloader || isPending(fromUri));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // At zero running downloads a save starts if anything changed, then
                        // stopForeground(true) removes the notification as well.
                        if (adjustForeground)
                        {
                            if (--foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result naming another cache file asks the updater to mark the entry
                    // downloaded in that file. The updater's SAVED result then fires autoplay,
                    // clears the pending key and lowers the foreground count.
                    if (!currentDownloader)
                    {
                        final String toPath = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.TO_PATH");
                        if ((audioFilename != null) && !audioFilename.isEmpty()
                                && (fromUri != null) && !fromUri.isEmpty()
                                && (toPath != null) && !toPath.isEmpty())
                        {
                            final Intent updaterIntent = new Intent("com.mivorio.dev385961.app781303.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // Every downloader extra, AUTOPLAY and AUTOPLAY_INTENT included,
                                // is copied onto the updater request before the three extras below
                                // are set.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev385961.app781303.extra.AUDIO_CACHE_FILENAME", audioFilename);
                            updaterIntent.putExtra("com.mivorio.dev385961.app781303.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev385961.app781303.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Only the notification changes; the map's progress is not touched here.
            if ("com.mivorio.dev385961.app781303.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((currentDownloader) || (currentCache.hasEntry(fromUri)))
                    {
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev385961.app781303.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev385961.app781303.extra.TOTAL_BYTES", 0);
                        String description = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.TO_PATH");
                        if (description == null)
                        {
                            description = "";
                        }
                        else
                        {
                            // strip off path
                            int index = description.lastIndexOf('/');
                            // Backslash is tried only when there is no forward slash. For example
                            // /data/cache/abc.mp3 becomes abc.mp3, and a path with neither
                            // separator is shown whole.
                            if (index < 0)
                            {
                                index = description.lastIndexOf('\\');
                            }
                            if (index >= 0)
                            {
                                description = description.substring(index + 1);
                            }
                        }

                        // Same id as startForeground, so this updates the foreground notification
                        // rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification,
                                notificationBuilder()
                                        .setContentText(description)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build());
                    }
                }
            }

            // Any matching result marks the entry CANCELLED, but the pending key and foreground
            // count change only for a current-file download or a pending key, as for DOWNLOADED.
            if ("com.mivorio.dev385961.app781303.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((currentDownloader) || (currentCache.hasEntry(fromUri)))
                    {
                        currentCache.setStatus(fromUri, CacheStatus.CANCELLED);
                        if ((currentDownloader) || (isPending(fromUri)))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            if (--foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // The ERROR_MESSAGE extra decides between an ERROR broadcast with that message and the
            // bare one; the pending key and count are then released as for CANCELLED.
            if ("com.mivorio.dev385961.app781303.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((currentDownloader) || (currentCache.hasEntry(fromUri)))
                    {
                        currentCache.setStatus(fromUri, CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0))
                        {
                            broadcastErrorMessage(fromUri, message);
                        }
                        else
                        {
                            broadcastError();
                        }

                        if ((currentDownloader) || (isPending(fromUri)))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            if (--foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the running save on any of its three results, provided the result names savingFile;
     * results for other names, such as a save superseded by one of another file, are ignored. Each
     * ending clears savingFile and loads pendingFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev385961.app781303.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile)))
                {
                    // Example: save requested at 1000, a status change at 1500, SAVED arriving at
                    // 2000. lastSavedTime becomes 1000, so 1500 > 1000 and the next saveIfChanged
                    // saves again.
                    lastSavedTime = intent.getLongExtra("com.mivorio.dev385961.app781303.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev385961.app781303.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev385961.app781303.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0))
                    {
                        // The waiting file is loaded only now, after the save has ended.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev385961.app781303.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile)))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0))
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev385961.app781303.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile)))
                {
                    broadcastError();
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0))
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, a loaded file other than the
     * current one is folded into the current state and then removed. Without it, LOADED is taken
     * only for the current file, and CANCELLED, FILE_NOT_FOUND and ERROR only for loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev385961.app781303.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    if ((intent.getBooleanExtra("com.mivorio.dev385961.app781303.extra.MERGE_AND_DELETE", false)))
                    {
                        // The loaded file's registered map takes in the current map's entries and
                        // becomes current, but is registered under currentFile, which does not
                        // change. The loaded file is then deleted, flagged not found and dropped
                        // from the registry.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFile)))
                        {
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null)
                            {
                                if (cache != null)
                                {
                                    cache.deleteListener = cacheListener;
                                    cache.statusListener = cacheItemListener;
                                    if ((cache != currentCache) && (currentCache != null))
                                    {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    // Until the removal below, the merged map stands in the
                                    // registry under both names.
                                    AudioCacheService.registerCache(currentFile, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted in the background only if
                                // it exists there.
                                File cacheFile = getFileStreamPath(filename);
                                final String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onDeleted(boolean deleted)
                                        {
                                            // the merged file is removed without follow-up
                                        }
                                    })
                                            .execute(cachePath);
                                }
                                // Flagged whether or not a file was found to delete.
                                markNotFound(AudioCacheService.this, filename);

                                if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null))
                                {
                                    cacheRegistry.remove(filename);
                                }

                                // Stamped so the merged map counts as unsaved, and the next
                                // saveIfChanged writes it under currentFile.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        // A plain LOADED result for a file that is no longer current is dropped,
                        // and loadingFile keeps its value.
                        if (filename.equals(currentFile))
                        {
                            // loadingFile is cleared only after this call, so if switchCache finds
                            // no registered map, its loadFile call sees this file as still loading
                            // and starts no second load.
                            switchCache(filename, true);
                            if (filename.equals(pendingFile))
                            {
                                pendingFile = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }

            // Matched against loadingFile, so the results of a superseded load are ignored.
            if ("com.mivorio.dev385961.app781303.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFile)))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if ("com.mivorio.dev385961.app781303.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FILENAME");

                // In merge-and-delete mode a missing file is only flagged not found, with no error
                // broadcast, and loadingFile keeps its value.
                if ((intent.getBooleanExtra("com.mivorio.dev385961.app781303.extra.MERGE_AND_DELETE", false)))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if ((filename != null) && (filename.equals(loadingFile)))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev385961.app781303.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.FILENAME");
                // Errors from a merge-and-delete load send nothing and leave loadingFile as it is.
                if (!(intent.getBooleanExtra("com.mivorio.dev385961.app781303.extra.MERGE_AND_DELETE", false)))
                {
                    if ((filename != null) && (filename.equals(loadingFile)))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that FileDownloaderReceiver passed to AudioCacheUpdater for a cache file
     * other than the current one. Results are keyed by the KEY extra rather than FROM_URI, and
     * only keys still pending lower the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev385961.app781303.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    final String toPath = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.PATH");

                    // AUTOPLAY and its PendingIntent are read from this updater result; a
                    // cancelled PendingIntent is skipped.
                    if (intent.getBooleanExtra("com.mivorio.dev385961.app781303.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app781303.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce)
                            {
                            }
                        }
                    }

                    // Checked before the key is removed below, as in the downloader receiver.
                    boolean adjustForeground = isPending(fromUri);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // Reported with the KEY and PATH of the updater result, through the same
                    // DOWNLOADED broadcast that a current-file download sends.
                    broadcastDownloaded(fromUri, toPath);

                    if (adjustForeground)
                    {
                        if (--foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A cancelled or failed update sends no broadcast of its own; it only releases the
            // pending key and its share of the foreground count.
            if ("com.mivorio.dev385961.app781303.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        if (--foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Same release as CANCELLED: a key that is not pending changes nothing.
            if ("com.mivorio.dev385961.app781303.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        if (--foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
