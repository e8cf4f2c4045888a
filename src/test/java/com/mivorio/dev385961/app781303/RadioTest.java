/*
 * Drives the radio screen end to end under Robolectric. setUp starts a MockWebServer whose URLs
 * serve as the remote file and live stream, makes every ShadowMediaPlayer source last five seconds
 * and records it, creates the bound services and registers a receiver that keeps short action
 * names. Tests open the screen through open(), then use await to pump the main looper and run
 * newly started services until a condition holds. running holds one controller per service class
 * and started holds every controller for tearDown to destroy. tearDown also clears the static
 * cache and current playlist, so neither reaches the next test.
 */
package com.mivorio.dev385961.app781303;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The radio screen opened from the home screen, with its services run as the manifest declares
 * them and a loopback server standing in for the file and stream servers, on a screen that shows
 * the whole list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RadioTest
{
    /**
     * Package name with a trailing dot; service action strings and class names are built by
     * appending to it.
     */
    private static final String P = "com.mivorio.dev385961.app781303.";
    /**
     * Asset folder of the sample track, used as the saved playlist's source, as the ringtone
     * service's folder and when opening the asset in the track-info test.
     */
    private static final String FOLDER = "Radio230934/radio_playlist_3";

    private MivorioApplication app;
    private MockWebServer server;
    /**
     * One controller per service class, so runStartedServices delivers a repeated start to the
     * existing instance instead of creating a second one.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * Every controller ever created, including those no longer in running; tearDown destroys them
     * all.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    /**
     * Tests clear this list before an action whose broadcast they then await, so an earlier
     * broadcast cannot satisfy the wait.
     */
    private final List<String> received = new ArrayList<>();
    /** What the players were given to play, in order. */
    private final List<DataSource> sources = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Keeps only the text after the last dot, e.g. P + "AudioCache.broadcast.DELETED" is
            // stored as "DELETED".
            received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    /**
     * Shared by both branches of runStartedServices, so every startCommand gets a fresh,
     * increasing id.
     */
    private int startId = 1;
    /**
     * Set only by open(); tearDown checks for null, so tests that never open the screen skip the
     * teardown of it.
     */
    private ActivityController<Radio230934> screen;
    /**
     * Exact URL strings that the saved playlist, cache lookups and share text are compared
     * against.
     */
    private String remote;
    private String live;

    @Before
    public void setUp() throws Exception
    {
        app = MivorioApplication.getInstance();
        server = new MockWebServer();
        server.start();
        // The port is known only after start(), so both URLs must be built after it.
        remote = server.url("/song.mp3").toString();
        live = server.url("/;stream.mp3").toString();
        // Every track lasts five seconds; an asset is known by its offset in the package.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // A duration of 5000 ms and no preparation delay, so play(2500) lands halfway through
            // any track.
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        // A source built from a descriptor becomes "asset@" plus its offset, so the metadata the
        // track-info test registers for the asset equals the source the app builds for the same
        // asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The device's storage, where downloads are kept, is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Must come before the screen binds; otherwise bindService on these intents would find no
        // registered binder.
        startBoundServices();
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "Radio230934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        // An intent matches only if the filter holds all of its categories, so this lets
        // broadcasts that carry CATEGORY_DEFAULT reach recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** The screen binds these with these intents. */
    private void startBoundServices()
    {
        // Both actions map to the same AudioService instance, so either bind reaches the one
        // player.
        bindable(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class),
                new Intent(P + "audio.action.PLAY", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    private void bindable(Class<? extends Service> cls, Intent... intents)
    {
        // Only create() runs here; onStartCommand comes later, through runStartedServices, when
        // the app actually starts the service.
        ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
        running.put(cls, controller);
        started.add(controller);
        for (Intent intent : intents) {
            // Robolectric hands this binder to a bindService call whose intent equals this one;
            // other intents get no binder from here.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
        }
    }

    @After
    public void tearDown() throws Exception
    {
        // The broadcast manager outlives the test: the screen leaves it as it is stopped.
        if (screen != null) screen.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> controller : started) controller.destroy();
        // Drops the map registered under this name, so the next test loads or builds its own.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Radio230934_PlaylistManager.setCurrentPlaylist(null);
        // Clears DataSource's static state, including the transform set in setUp.
        DataSource.reset();
        server.shutdown();
    }

    /**
     * Runs the services started meanwhile, each class in one instance as Android does; Robolectric
     * lists the binds too, which are left out.
     */
    private void runStartedServices() throws Exception
    {
        Intent intent;
        // Started intents come out in order; starts made during a startCommand are appended and
        // handled in this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Since && binds tighter than ||, this skips an action-less intent to
            // AudioCacheService or any audio.action.START intent; these are the recorded binds,
            // which must not get onStartCommand.
            if (cls == AudioCacheService.class && intent.getAction() == null || (P + "audio.action.START").equals(intent.getAction())) continue;
            if (running.containsKey(cls)) {
                // Repeated starts reach the running instance, as Android delivers them.
                running.get(cls).withIntent(intent).startCommand(0, startId++);
            } else {
                // First start of a class not yet created builds it with the starting intent.
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, startId++);
                running.put(cls, controller);
                started.add(controller);
            }
        }
    }

    /**
     * Polls for up to 10 s of wall time. Each round idles the looper, runs started services and
     * idles again, so results those services post are handled before the condition is read. The 10
     * ms sleep lets work on other threads, such as server responses, move on.
     */
    private void await(String what, BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Checked only after the condition, so a condition that holds returns even past the
            // deadline; otherwise the assertion fails with the given name.
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * The description is the title plus " text", e.g. "Live radio" gives "Live radio text", which
     * the track-info assertions expect.
     */
    private static AudioItem track(String uri, String title, AudioItem.Type type)
    {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.description = title + " text";
        builder.type = type;
        return builder.build();
    }

    /** Saves the screen's playlist file, as an earlier run would have, with the servers on loopback. */
    private void savePlaylist() throws Exception
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = Radio230934.class.getName();
        builder.source = FOLDER;
        builder.timestamp = System.currentTimeMillis();
        // The order fixes the rows the tests use: 0 is the asset, 1 the remote file, 2 the live
        // stream.
        builder.items = Arrays.asList(track("sample.mp3", "Sample track", AudioItem.Type.ASSET),
                track(remote, "Remote song", AudioItem.Type.REMOTE_FILE), track(live, "Live radio", AudioItem.Type.LIVE_STREAM));
        new Playlist.PlaylistLoader(builder.build()).save(app, "Radio230934_playlist.json");
    }

    /** Opens the screen from the home screen; it starts playing its first track. */
    private Radio230934 open() throws Exception
    {
        // setup() runs the home screen through resume; clicking its first row starts the radio
        // screen, whose intent is then given to buildActivity.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ((RecyclerView) home.findViewById(R.id.recycler)).getChildAt(0).performClick();
        screen = Robolectric.buildActivity(Radio230934.class, shadowOf(home).getNextStartedActivity()).setup();
        // Waits for all three rows and for playback, since the screen starts its first track on
        // its own.
        await("the track list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3 && audio().isPlaying());
        // A further 20 ms of looper time lets the pending layout and control updates run before
        // the caller reads the views.
        play(20);
        return screen.get();
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    private AudioService audio()
    {
        return (AudioService) running.get(AudioService.class).get();
    }

    private static String texts(View view)
    {
        // Only visible TextViews count, each followed by "|"; e.g. a row showing "Sample track"
        // and "Playing" yields "Sample track|...|Playing|".
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
        StringBuilder text = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is neither text nor group
        // yields "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /** The texts of a row, once the list has been laid out again. */
    private String row(int index)
    {
        // getChildAt sees only laid-out rows, so 20 ms of looper time first lets adapter changes
        // be laid out.
        play(20);
        return texts(list().getChildAt(index));
    }

    private View view(int id)
    {
        return screen.get().findViewById(id);
    }

    /** The context menu of a row, as a long press makes it: the titles of its entries. */
    private ContextMenuBuilder contextMenu(int index)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        // createContextMenu walks the same path as a long press, calling the creators registered
        // for the row and its parents.
        list().getChildAt(index).createContextMenu(menu);
        return menu;
    }

    private static String titles(ContextMenu menu)
    {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) titles.append(menu.getItem(i).getTitle()).append('|');
        return titles.toString();
    }

    /**
     * Dispatches the first entry whose title matches; if none does, the assertion lists the titles
     * that were there.
     */
    private void choose(int index, String title)
    {
        ContextMenuBuilder menu = contextMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                screen.get().onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(menu));
    }

    private void play(int millis)
    {
        // Advances the main looper's clock, running every task due within millis, so the fake
        // players progress by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void trackListIsExpandedFromTheArraysSavedAndExpandedAgainOnRefresh() throws Exception
    {
        // No playlist is saved here, so the rows come from the screen's own data; row 1 reads
        // "Remote track", not "Remote song".
        Radio230934 radio = open();
        assertEquals("Sample track|A short track shipped with the app.|Playing|", row(0));
        assertTrue(row(1).startsWith("Remote track|"));
        assertTrue(row(2).startsWith("Live radio|"));
        // The file check below shows that SAVED means the expanded list was written to disk.
        await("the saved playlist", () -> Radio230934_PlaylistManager.readStatus(radio) == PlaylistStatus.SAVED);
        assertTrue(new File(app.getFilesDir(), "Radio230934_playlist.json").isFile());

        // Kept to show that refresh replaces the adapter's items instead of keeping the old ones.
        Object before = ((PlaylistAdapter) list().getAdapter()).getItem(2);
        received.clear();
        MenuItem refresh = ((Toolbar) radio.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        shadowOf(radio).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh runs and collapses once
        // PLAYLIST_EXPANDED has arrived.
        assertTrue(refresh.isActionViewExpanded());
        await("the expanded playlist", () -> received.contains("PLAYLIST_EXPANDED"));
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, ((PlaylistAdapter) list().getAdapter()).getItem(2));
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void aSavedPlaylistIsLoadedAndTheControlsFollowThePlayer() throws Exception
    {
        savePlaylist();
        Radio230934 radio = open();
        assertTrue(row(1).startsWith("Remote song|"));
        assertEquals("Sample track", ((TextView) view(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // 2500 ms into the five-second track is shown as "0:02", so the time is shown in whole
        // seconds, rounded down.
        play(2500);
        assertEquals("0:02", ((TextView) view(R.id.time_current)).getText().toString());

        view(R.id.pause).performClick();
        await("paused", () -> audio().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertTrue(row(0).contains("Paused"));
        // While paused, the current time blinks: hidden after 600 ms and shown again 500 ms later.
        play(600);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        play(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        view(R.id.next).performClick();
        // Awaited rather than asserted, since the click reaches the player only through the starts
        // that await runs.
        await("the next track", () -> audio().isPlaying() && "Remote song".equals(audio().getNowPlayingText()));
        assertEquals("Remote song", ((TextView) view(R.id.track_title)).getText().toString());
        view(R.id.prev).performClick();
        await("the previous track", () -> audio().isPlaying() && "Sample track".equals(audio().getNowPlayingText()));

        view(R.id.stop).performClick();
        await("stopped", () -> audio().isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // After a stop, the title is empty and the play control returns.
        assertEquals("", ((TextView) view(R.id.track_title)).getText().toString());

        // A tap on a row plays it.
        list().getChildAt(2).performClick();
        await("the live stream", () -> audio().isPlaying() && "Live radio".equals(audio().getNowPlayingText()));
        assertTrue(row(2).contains("Playing"));
    }

    @Test
    public void shuffleAndRepeatIndicatorsTurnTheModesOnAndOff() throws Exception
    {
        savePlaylist();
        Radio230934 radio = open();
        // Two shuffle clicks turn it on then off; three repeat clicks step through ONE_TRACK,
        // ALL_TRACKS and OFF, each showing its toast.
        String[] toasts = {"Shuffle is on", "Shuffle is off", "Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] repeats = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < toasts.length; i++) {
            view(i < 2 ? R.id.indicator_shuffle : R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            if (i < 2) {
                // The shuffle mode is stored in the "AudioActivity" preferences: i = 0 expects
                // SHUFFLE, i = 1 SEQUENTIAL.
                assertEquals(i == 0 ? "SHUFFLE" : "SEQUENTIAL", radio.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
            } else {
                // repeats[i - 2] lines up with the repeat toasts, e.g. i = 3 expects ALL_TRACKS
                // with "Repeating all songs".
                assertEquals(repeats[i - 2], audio().getPlaylist().repeatMode);
            }
        }
        // The menu sets them too.
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
    }

    @Test
    public void menuSharesWhatPlaysAndStops() throws Exception
    {
        savePlaylist();
        Radio230934 radio = open();
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to " plus the playing title.
        assertEquals("Listening to Sample track", share.getStringExtra(Intent.EXTRA_TEXT));

        // A remote track's text names its address.
        choose(1, "Share");
        // For a remote track the address follows the title after a space.
        assertEquals("Listening to Remote song " + remote, shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(radio).clickMenuItem(R.id.stop);
        await("stopped", () -> audio().isStopped());
        // With nothing playing, going to the current track shows a toast instead.
        shadowOf(radio).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuDownloadsATrackAndDeletesTheDownload() throws Exception
    {
        savePlaylist();
        // The 2048 bytes of this single response are the length checked after the download.
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(new byte[2048])));
        open();
        // Entries depend on the row: the playing asset gets Pause, Stop and Reset progress, the
        // live stream only Play, and the remote file that isn't yet downloaded gets both download
        // entries.
        assertEquals("Track info|Share|Pause|Stop|Reset progress|", titles(contextMenu(0)));
        assertEquals("Track info|Share|Play|", titles(contextMenu(2)));
        assertEquals("Track info|Share|Download and play|Download|Play|", titles(contextMenu(1)));

        choose(1, "Download");
        await("the download", () -> row(1).contains("Downloaded"));
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        File file = new File(cache.getPath(remote));
        assertEquals(2048, file.length());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(remote));
        // Once downloaded, the remote row offers Delete download in place of the download entries.
        assertEquals("Track info|Share|Play|Delete download|", titles(contextMenu(1)));

        choose(1, "Delete download");
        // The DELETED broadcast is awaited before the file and cache flag are checked.
        await("the deletion", () -> received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(remote));
        assertFalse(row(1).contains("Downloaded"));
    }

    @Test
    public void theScreenOpenedAgainAfterUpShowsTheListAndWhatPlays() throws Exception
    {
        savePlaylist();
        Radio230934 first = open();
        list().getChildAt(2).performClick();
        await("the live stream", () -> audio().isPlaying() && "Live radio".equals(audio().getNowPlayingText()));
        // Up finishes the first screen; it is torn down by hand, since open() replaces screen.
        shadowOf(first).clickMenuItem(android.R.id.home);
        assertTrue(first.isFinishing());
        screen.pause().stop().destroy();
        // Opened again, it goes on with what plays, also where the player connects only after the
        // list has loaded (here by hand).
        shadowOf(app).declareActionUnbindable(P + "audio.action.START");
        // Connections counted before open(), so index bound is the first one the new screen makes.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        open();
        ServiceConnection player = shadowOf(app).getBoundServiceConnections().get(bound);
        // Hands the connection the service's binder only after open() has loaded the list, the
        // late order this part checks.
        player.onServiceConnected(new ComponentName(app, AudioService.class), audio().onBind(new Intent(P + "audio.action.START")));
        // Runs the starts the screen issued on connecting, before the controls are read.
        runStartedServices();
        play(20);
        assertEquals("Live radio", audio().getNowPlayingText());
        assertEquals("Live radio", ((TextView) view(R.id.track_title)).getText().toString());
    }

    /**
     * Loads a fresh map from the saved file, so it is true only once the cache is on disk, not
     * merely changed in memory; a failed load counts as false.
     */
    private boolean savedAsCached(String uri)
    {
        AudioCacheMap saved = new AudioCacheMap();
        try {
            saved.load(app, "audio_cache.dat", new CancelSignal());
        } catch (IOException e) {
            return false;
        }
        return saved.isCached(uri);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAlsoOfflineAfterARestart() throws Exception
    {
        savePlaylist();
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(new byte[2048])));
        open();
        choose(1, "Download and play");
        await("the downloaded track", () -> audio().isPlaying() && "Remote song".equals(audio().getNowPlayingText()));
        // The source for the downloaded file's path; matching the last source given to a player
        // shows that the file was played, not the URL.
        DataSource file = DataSource.toDataSource(AudioCacheService.getCacheMap("audio_cache.dat").getPath(remote));
        assertEquals(file, sources.get(sources.size() - 1));
        assertFalse(audio().isStreaming());
        await("the saved cache", () -> savedAsCached(remote));

        // The process ends; the app starts again with no network.
        screen.pause().stop().destroy();
        for (ServiceController<?> controller : started) controller.destroy();
        started.clear();
        running.clear();
        shadowOf(app).clearStartedServices();
        AudioCacheService.registerCache("audio_cache.dat", null);
        Radio230934_PlaylistManager.setCurrentPlaylist(null);
        // A null active network means the device reports no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startBoundServices();
        open();
        await("the loaded cache", () -> row(1).contains("Downloaded"));
        choose(1, "Play");
        await("the track from its file", () -> audio().isPlaying() && "Remote song".equals(audio().getNowPlayingText()));
        assertEquals(file, sources.get(sources.size() - 1));
        // Only one request ever reached the server, the download; the offline play used the file.
        assertEquals(1, server.getRequestCount());

        // A track with no file still streams.
        list().getChildAt(2).performClick();
        await("the live stream", () -> audio().isPlaying() && "Live radio".equals(audio().getNowPlayingText()));
        assertTrue(audio().isStreaming());
    }

    @Test
    public void cacheSyncDropsTheFlagOfADownloadWhoseFileIsGone() throws Exception
    {
        savePlaylist();
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        // A path to a file that never exists, flagged as cached; the sync started by open() must
        // drop the flag.
        cache.setPath(remote, new File(app.getFilesDir(), "gone.mp3").getPath());
        cache.setFlag(remote, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        open();
        await("the cache sync", () -> !cache.isCached(remote));
        assertFalse(row(1).contains("Downloaded"));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAssetAndTheStatsOfTheLiveStream() throws Exception
    {
        savePlaylist();
        DataSource source;
        // The asset's own offset and length, so the "asset@" source built here equals the one the
        // app builds when it reads the tags.
        try (AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/sample.mp3")) {
            source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sample track");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Stats page of the live stream; the expected text below maps its fields: 12 listeners, 40
        // peak, 100 maximum, 9 unique, 128 kbps and the song title.
        server.enqueue(new MockResponse().setBody("<html><body>12,1,40,100,9,128,Song A - Band B</body></html>"));
        open();

        choose(0, "Track info");
        // Turned while it looks the tags up, the screen restores its progress dialog (as Android
        // does, Robolectric not) and looks them up again before its list has loaded.
        screen.recreate();
        screen.get().showDialog(3);
        await("the asset's info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Sample track|Artist|Sample artist|Album|Sample album|Year|2024|Description|Sample track text|",
                texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it, Android on every show.
        screen.get().removeDialog(2);

        // The recreated screen loads its list again; row 2 must be shown before its context menu
        // can be built.
        await("the list", () -> !row(2).isEmpty());
        choose(2, "Track info");
        await("the stream's stats", () -> ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).contains("Station"));
        // The stats are requested from "/7.html" on the stream's server.
        assertEquals("/7.html", server.takeRequest().getPath());
        String n = System.lineSeparator();
        assertEquals("Live radio" + n + n + "Song A - Band B|Station|Station is online" + n + "Listeners: 12 (9 unique)" + n
                + "Peak listeners: 40" + n + "Maximum listeners: 100" + n + "Bitrate: 128 kbps|Description|Live radio text|",
                texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)));
    }

    private Intent ringtoneIntent(String file)
    {
        // The file name is looked up in FOLDER, and the sound set is the notification sound.
        return new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, track(file, "Sample track", AudioItem.Type.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void setRingtoneServiceSetsTheNotificationSoundOrReportsAnError() throws Exception
    {
        // Created and started directly, not through runStartedServices, since the screen is not
        // opened here.
        Robolectric.buildService(SetRingtoneService.class, ringtoneIntent("sample.mp3")).create().startCommand(0, 1);
        await("the sound set", () -> received.contains("RINGTONE_SET"));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The new sound is an entry in the external audio collection of MediaStore.
        assertTrue(String.valueOf(sound), String.valueOf(sound).startsWith("content://media/external/audio/media/"));
        try (InputStream copy = app.getContentResolver().openInputStream(sound); InputStream asset = app.getAssets().open(FOLDER + "/sample.mp3")) {
            // The entry holds a byte-for-byte copy of the asset.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Stored under the notifications directory and flagged as a notification sound.
            assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
            assertEquals(1, row.getInt(1));
        }

        // A name not found in the asset folder ends in an ERROR broadcast instead of RINGTONE_SET.
        Robolectric.buildService(SetRingtoneService.class, ringtoneIntent("missing.mp3")).create().startCommand(0, 2);
        await("the error", () -> received.contains("ERROR"));
    }
}
