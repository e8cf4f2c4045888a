package com.mivorio.dev385961.app781303;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing {@link Playlist}s.
 */
public class Radio230934_PlaylistManager extends IntentService {

    /**
     * Ends with a dot so action and broadcast names can be appended. The preferences file name is
     * this value with the final dot removed.
     */
    private static final String PREFIX = "com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * Broadcast action to indicate that a {@link Playlist} has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Broadcast action to indicate that a {@link Playlist} has failed to load.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action to indicate that a {@link Playlist} has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Broadcast action to indicate that a {@link Playlist} has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Broadcast action to indicate that an error has occurred which has affected the current
     * operation to perform on a {@link Playlist}.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    /**
     * Intent action to save a {@link Playlist}.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    /**
     * Intent action to cancel loading/expanding a {@link Playlist}.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Extras use their own prefix, not PREFIX. Senders and receivers must use these constants
     * rather than rebuilding the keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev385961.app781303.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Extra to hold the id of a {@link Playlist}.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Extra to hold the current status of a {@link Playlist}.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Static, so it is shared across service instances. EXPAND and SAVE read it, and the load and
     * expand broadcasts set it.
     */
    private static Playlist currentPlaylist;
    /** Set while onHandleIntent handles an intent, on the worker thread; hasState reads it. */
    private static volatile boolean working;
    /**
     * These fields are written on the worker thread in onHandleIntent. They are read on the main
     * thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    private void sendPlaylistLoaded(String fileName, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting because the intent carries only the id; receivers fetch the
        // playlist through getCurrentPlaylist.
        Radio230934_PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistNotLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Radio230934_PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private SharedPreferences getSharedPreferences() {
        // Must produce the same name as readStatus, or the status written here will not be the one
        // read back.
        String name = PREFIX.substring(0, PREFIX.length() - 1);
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored name no longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String name = PREFIX.substring(0, PREFIX.length() - 1);
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                String storedName = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(storedName);
            }
        }
        return result;
    }

    /**
     * True only while a load or an expansion is under way in this process, so that its broadcast
     * will reach a screen created meanwhile. A status left by a manager that no longer works (also
     * one of an earlier process) does not count.
     */
    static boolean hasState(ContextWrapper context) {
        return working && isLoading(context);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an {@link Intent} for loading a {@link Playlist} using the filename passed in,
     * without any limit on the age of the saved file.
     *
     * @param context  the context in which to create the intent.
     * @param fileName the filename of the {@link Playlist} to load.
     * @return an {@link Intent} for loading the {@link Playlist}.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent falls back to
        // 24 hours.
        final long threshold = 0;
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Radio230934_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, threshold);
        return loadIntent;
    }

    /**
     * Load a {@link Playlist} from the filename passed in. If the file has not been found, is
     * older than the given maximum age or could not be read, the status is updated accordingly
     * and the function will return null.
     *
     * @param fileName     the filename of the {@link Playlist} to load.
     * @param maxAgeMillis the maximum age of the saved file, or 0 for no limit.
     * @return a {@link Playlist} or null if an error has occurred.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file is not counted toward
                // its age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // When the load is cancelled, status stays LOADING; when it ends in ERROR, status
                // is ERROR_LOADING. Either way null is returned; onHandleIntent reports the outcome.
                if (!loader.isCancelled()) {
                    if (loader.state != Playlist.PlaylistLoader.LoaderState.ERROR) {
                        // Age of the saved file. For example, a limit of 86,400,000 ms (24 h) and
                        // a file saved 25 h ago give 90,000,000 ms, so STALE. A negative age
                        // (timestamp in the future) is also STALE unless the limit is 0.
                        long age = now - loader.timestamp;
                        if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                            result = new Playlist(loader, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before the loaded broadcast goes out in
                            // onHandleIntent.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Save a {@link Playlist} to the filename passed in. If the save fails, an error will be
     * reported to any subscribing activities.
     *
     * @param playlist the {@link Playlist} to save.
     * @param fileName the filename to save the {@link Playlist} to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing or empty name or playlist reports ERROR_SAVING without a playlist id.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving. onDestroy leaves it alone while status is SAVING
        // so the write is not cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
        }
    }

    /**
     * Keeps the field and the persisted "STATUS" entry in step; readStatus reads the same key.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", this.status);
    }

    public Radio230934_PlaylistManager() {
        super("Radio230934_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent processes intents one at a time.
        // A cancel queued there would run only after the load or expand it targets had finished.
        // The intent is still passed on to super and ignored later.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Only ever set to true; it stays set for the life of this service instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a loader that is still pending or running, and not saving, is cancelled on
        // teardown.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state
                == Playlist.PlaylistLoader.LoaderState.PENDING
                || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        working = true;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The 24 h default (86,400,000 ms) applies only when the extra is absent.
            final long threshold = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
            Playlist playlist = null;
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(fileName, null);
            } else {
                playlist = loadPlaylist(fileName, threshold);
                // Any of the three cancel signals overrides the result, even if a playlist was
                // read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
                        && expander.isCancelled())) {
                    // Loading was interrupted by the cancel action
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(fileName, null);
                } else {
                    if (playlist == null) {
                        sendPlaylistNotLoaded(fileName);
                    } else {
                        sendPlaylistLoaded(fileName, playlist);
                    }
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the last loaded or set playlist. If there is none, the result is
            // ERROR_EXPANDING with no id.
            Playlist playlist = currentPlaylist;
            String sourcePlaylistId = null;
            if (playlist != null) {
                sourcePlaylistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Each id must name a string-array resource; with the default 0, getStringArray
                // throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res == null) {
                            expandedPlaylist = null;
                        } else {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.source = playlist.source;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Expanding was interrupted by the cancel action; a cancel received before it
                // began is reported above.
                if (!cancelled && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                } else if (!cancelled) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, currentPlaylist and the broadcast all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendPlaylistExpanded(expandedPlaylist);
                        // Saving runs after the expanded broadcast, so status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, sourcePlaylistId);
                    }
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, sourcePlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist; if it is null, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
        working = false;
    }
}
