/*
 * Tests Radio230934_PlaylistManager as a created service, without the system starting it. Intents
 * go straight to onStartCommand, then every looper is idled so that the manager's worker and its
 * local broadcasts finish before assertions. Each test begins with no current playlist and a
 * receiver that collects result broadcasts in order. Outcomes are read from that list and from the
 * status the manager persists.
 */
package com.mivorio.dev385961.app781303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action and broadcast names are these prefixes plus a name such as LOAD or PLAYLIST_LOADED.
     * Extra keys use EXTRA plus names such as FILENAME.
     */
    static final String ACTION = "com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.action.";
    static final String EXTRA = "com.mivorio.dev385961.app781303.PlaylistManager.extra.";
    static final String BROADCAST = "com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.broadcast.";
    /**
     * Name of the file in the app's private files directory, written with openFileOutput and found
     * with getFileStreamPath.
     */
    static final String FILE = "Radio230934_playlist.json";
    /**
     * One day in milliseconds, used as the maximum age for loads.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private Radio230934_PlaylistManager manager;

    @Before
    public void listen()
    {
        // The receiver is registered before the manager exists, so no broadcast is missed. The
        // static current playlist is cleared so that a playlist from an earlier test cannot leak
        // into this one.
        listen(app, received, BROADCAST, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        Radio230934_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Radio230934_PlaylistManager.class).create().get();
    }

    /** Adds to received the local broadcasts prefix + each name, as the radio screen registers for them. */
    static void listen(Context context, final List<Intent> received, String prefix, String... names)
    {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // An intent matches only if every category it carries is in the filter. Adding the default
        // category admits broadcasts tagged with it as well as untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /** Hands the intents to the manager as startService does and lets its worker and the broadcasts run. */
    static void run(Radio230934_PlaylistManager manager, Intent... intents)
    {
        for (int i = 0; i < intents.length; i++) {
            // startId counts from 1, as the system numbers successive starts.
            manager.onStartCommand(intents[i], 0, i + 1);
        }
        // Idling every looper, the worker's included, lets queued commands run. The main looper is
        // idled once more to deliver what the worker posted to it meanwhile.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The radio screen's load, expand (from the template set on the manager, then saved) and save. */
    private Intent load(long maxAge)
    {
        // maxAge limits how old a saved playlist may be and still load. 0 sets no limit.
        return new Intent(ACTION + "LOAD", null, app, Radio230934_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    static Intent expand(Context context, String templateId)
    {
        Playlist.Builder template = new Playlist.Builder(context);
        template.source = "Radio230934/radio_playlist_3";
        template.id = templateId;
        template.title = "Radio";
        template.author = "Mivorio";
        // The manager expands the playlist set as current. The template's source later becomes the
        // playlist's folder, and SAVE_AFTER_EXPANDING makes a save follow the expansion.
        Radio230934_PlaylistManager.setCurrentPlaylist(template.build());
        return new Intent(ACTION + "EXPAND", null, context, Radio230934_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio230934_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio230934_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio230934_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio230934_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent save()
    {
        return new Intent(ACTION + "SAVE", null, app, Radio230934_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent last()
    {
        // Returns the most recent broadcast. This throws if nothing has been received yet.
        return received.get(received.size() - 1);
    }

    @Test
    public void loadOfAMissingFileIsNotLoadedAndNotFound()
    {
        assertFalse(Radio230934_PlaylistManager.hasState(app));
        run(manager, load(DAY));
        assertEquals(1, received.size());
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
        // The NOT_FOUND status is also persisted, so readStatus reports it without the broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, Radio230934_PlaylistManager.readStatus(app));
        // Only a load or an expansion under way keeps a new screen waiting for its broadcast; one
        // left unfinished by an earlier process does not.
        assertFalse(Radio230934_PlaylistManager.hasState(app));
        // The preferences name is BROADCAST up to ".broadcast", which gives the prefix ending in
        // "Radio230934.PlaylistManager". Writing STATUS LOADING there imitates a load left
        // unfinished by another process: isLoading sees it, but hasState must not.
        app.getSharedPreferences(BROADCAST.substring(0, BROADCAST.indexOf(".broadcast")), 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue(Radio230934_PlaylistManager.isLoading(app));
        assertFalse(Radio230934_PlaylistManager.hasState(app));
    }

    @Test
    public void expandSavesTheTracksAndASavedPlaylistLoadsBackEqual()
    {
        run(manager, expand(app, "radio"));
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", received.get(1).getAction());
        // Expansion broadcasts EXPANDED and then SAVED, leaves status SAVED and writes the file.
        assertEquals(PlaylistStatus.SAVED, Radio230934_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
        Playlist expanded = Radio230934_PlaylistManager.getCurrentPlaylist();
        assertEquals("radio", expanded.id);
        assertEquals("Mivorio", expanded.author);
        // Asset tracks open in the template's folder.
        assertEquals("Radio230934/radio_playlist_3", expanded.folder);
        // The three tracks are one of each type. Only the remote file is downloadable, while the
        // live stream is not.
        assertEquals(3, expanded.size());
        assertEquals(Arrays.asList(AudioItem.Type.ASSET, AudioItem.Type.REMOTE_FILE, AudioItem.Type.LIVE_STREAM),
                Arrays.asList(expanded.getItem(0).type, expanded.getItem(1).type, expanded.getItem(2).type));
        assertTrue(expanded.getItem(1).isDownloadable());
        assertFalse(expanded.getItem(2).isDownloadable());

        // The index and modes are changed after expanding. Saving and loading in one run, queued
        // in that order, must then bring them back.
        expanded.setCurrentIndex(2);
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        run(manager, save(), load(DAY));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, Radio230934_PlaylistManager.readStatus(app));
        Playlist loaded = Radio230934_PlaylistManager.getCurrentPlaylist();
        // The load yields a new object, equal to the saved one in items, identity, timestamp,
        // current index and both modes.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.items, loaded.items);
        assertEquals(Arrays.asList(expanded.id, expanded.title, expanded.folder, expanded.timestamp, 2,
                Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK),
                Arrays.asList(loaded.id, loaded.title, loaded.folder, loaded.timestamp, loaded.getCurrentIndex(),
                        loaded.shuffleMode, loaded.repeatMode));
    }

    @Test
    public void loadRefusesStaleAndBrokenFilesAndCancels() throws Exception
    {
        Playlist.Builder old = new Playlist.Builder(app);
        old.id = "radio";
        // A timestamp two days old is past the one-day maximum, so the load reports STALE.
        old.timestamp = System.currentTimeMillis() - 2 * DAY;
        Radio230934_PlaylistManager.setCurrentPlaylist(old.build());
        run(manager, save(), load(DAY));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        // A maximum age of 0 sets no limit.
        run(manager, load(0));
        // With no age limit, the same file loads.
        assertEquals(BROADCAST + "PLAYLIST_LOADED", last().getAction());

        // Overwrites the playlist with text that cannot be parsed.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        run(manager, load(0));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", last().getAction());
        // An unreadable file reports ERROR_LOADING and clears the loading status.
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertFalse(Radio230934_PlaylistManager.isLoading(app));

        // CANCEL acts at once and for the rest of this manager's life: a later load is reported
        // cancelled. (A load queued just before it may already have run on the worker thread.)
        Intent cancel = new Intent(ACTION + "CANCEL", null, app, Radio230934_PlaylistManager.class);
        // CANCEL and a load are queued in one run, and the last broadcast must be the cancellation
        // error.
        run(manager, cancel, load(0));
        assertEquals(BROADCAST + "ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
    }
}
