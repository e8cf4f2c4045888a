/*
 * Robolectric tests of AudioService playing a Playlist through ShadowMediaPlayer. The tests drive
 * it with start intents as the radio screen sends them and by moving the main looper's clock
 * forward. The before method makes every source a one-second medium, keeps the shadow of the last
 * player created, records state, track, position and error broadcasts, and binds the service.
 * extras then reads one extra from each recorded broadcast of a kind and clears the list. Playlist
 * order under repeat and shuffle is also checked directly. The last test plays playlists loaded
 * through Radio230934_PlaylistManager, using PlaylistManagerTest's helpers.
 */
package com.mivorio.dev385961.app781303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String P = "com.mivorio.dev385961.app781303.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Shadow of the most recently created MediaPlayer, used to fire an error on the player the
     * service holds.
     */
    private ShadowMediaPlayer created;

    @Before
    public void bind()
    {
        // Every data source holds one second of audio and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every new player replaces created, so it always refers to the service's latest player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created = shadow);
        PlaylistManagerTest.listen(app, received, P + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
        // As the radio screen binds it.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Calls go to the object the binder refers to, as a bound client would use it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void unbind()
    {
        controller.destroy();
    }

    private static AudioItem item(String uri, String title, AudioItem.Type type)
    {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.type = type;
        return builder.build();
    }

    /** Three tracks: an asset (any asset does, the player is a stand-in), a remote file, a live stream. */
    private Playlist playlist(String id, AudioItem... items)
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = id;
        builder.source = "Gallery148711/gallery_2";
        builder.items = Arrays.asList(items.length > 0 ? items : new AudioItem[] {
                item("photo_1.jpg", "One", AudioItem.Type.ASSET),
                item("http://localhost/two.mp3", "Two", AudioItem.Type.REMOTE_FILE),
                item("http://localhost/live", "Live", AudioItem.Type.LIVE_STREAM)});
        return builder.build();
    }

    /** Starts the service with action as the radio screen does (TRACK_INDEX when index is not -1). */
    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // An index of -1 leaves the TRACK_INDEX extra out.
        if (index != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // Calls onStartCommand directly on the bound instance, then idles the main looper so that
        // posted work and broadcasts run.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int millis)
    {
        // Moving the main looper's clock forward is what moves the shadow player's position and
        // fires completion. With one-second tracks, 1100 ms crosses one track end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> extras(String broadcast, String extra)
    {
        List<String> values = new ArrayList<String>();
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "broadcast." + broadcast)) {
                // Extras are turned into strings, so an int reads as "400" and a missing extra as
                // "null".
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        // Clears every recorded broadcast, not only the kind read, so each call sees only what
        // came after the previous call.
        received.clear();
        return values;
    }

    @Test
    public void playsPausesResumesAndStopsInTheForeground()
    {
        service.setPlaylist(playlist("radio"));
        send(service.getPlayAction(), 0);
        // Preparing is followed at once by Playing, since preparation takes no time.
        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertTrue(service.isPlaying());
        assertEquals("One", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        // The foreground notification's content intent opens Radio230934 and marks that it came
        // from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Radio230934", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // 400 ms of playback before the pause.
        play(400);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Pausing broadcasts the position reached.
        assertEquals(Arrays.asList("400"), extras("POSITION_CHANGED", "SEEK_POSITION"));
        // The play button sends the current index: the paused track resumes where it was.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(400, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), extras("STATE_CHANGED", "STATE"));
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertNull(service.getCurrentItem());
        // The position is -1 once nothing is loaded.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void tracksFollowEachOtherAndWrapAsRepeatSays()
    {
        Playlist playlist = playlist("radio");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
        // 1100 ms: track 1 ends at 1000 ms and the live stream starts.
        play(1100);
        assertEquals("Live", service.getNowPlayingText());
        assertEquals(2, playlist.getCurrentIndex());
        // With repeat off the last track ends the playback.
        play(1000);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        play(1100);
        assertEquals(0, playlist.getCurrentIndex());
        // Indexes so far: 1 and 2 from the first run, then 0 for the play, then 0 again when the
        // repeated track restarts.
        assertEquals(Arrays.asList("1", "2", "0", "0"), extras("TRACK_CHANGED", "TRACK_INDEX"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps: previous from 0 goes to 2, next from 2 goes to 0, then next goes to 1.
        send(service.getPrevAction(), -1);
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("2", "0", "1"), extras("TRACK_CHANGED", "TRACK_INDEX"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void playOrderFollowsRepeatAndShuffle()
    {
        Playlist playlist = playlist("radio");
        playlist.setCurrentIndex(2);
        // Without repeat, next from the last track returns false and stays put.
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // Previous from the first track stays at 0.
        playlist.moveToPrevious();
        assertEquals(0, playlist.getCurrentIndex());
        // One track repeats when it ends; a skip still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // A shuffled round plays every track once; repeat off ends it.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // -1 makes the first move start a new round.
        playlist.setCurrentIndex(-1);
        Set<Integer> played = new HashSet<Integer>();
        while (playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            // Set.add returns false for a track already played, so each track plays exactly once
            // in the round.
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        // Repeating all, the next round does not start with the track just played, which ends it.
        int last = playlist.getCurrentIndex();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertTrue(last != playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void aSourceThatFailsStopsWithAnError()
    {
        // The remote file's data source throws when set, so the service stops straight after
        // Preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/two.mp3"), new IOException("gone"));
        service.setPlaylist(playlist("radio"));
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Stopped"), extras("STATE_CHANGED", "STATE"));
        assertTrue(service.isStopped());

        // A preparation delay of -1 keeps the player preparing, so the error can be fired while
        // the state is still Preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        send(service.getPlayAction(), 2);
        assertEquals(AudioService.State.Preparing, service.getState());
        // Fires the error listener on the player the service has just created.
        created.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Unable to play Live"), extras("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void playlistsComeFromTheManager()
    {
        // A play intent (as the download service fires it) for a playlist neither the service nor
        // the manager holds asks the manager to load it, and plays it once loaded.
        Intent load = Radio230934_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "radio")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        Radio230934_PlaylistManager manager = Robolectric.buildService(Radio230934_PlaylistManager.class).create().get();
        // Expands radio in the manager, then clears the manager's current playlist so neither side
        // holds it.
        PlaylistManagerTest.run(manager, PlaylistManagerTest.expand(app, "radio"));
        Radio230934_PlaylistManager.setCurrentPlaylist(null);
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());
        // The service fired the load PendingIntent. Running that intent in the manager loads the
        // playlist, and the service then plays track 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlaylistManagerTest.ACTION + "LOAD", started.getAction());
        PlaylistManagerTest.run(manager, started);
        assertSame(Radio230934_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Remote track", service.getNowPlayingText());

        // A new expansion of the playlist that plays reaches the service, its cursor on that track.
        PlaylistManagerTest.run(manager, PlaylistManagerTest.expand(app, "radio"));
        assertSame(Radio230934_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // A play intent for a playlist the manager holds takes it from there.
        Radio230934_PlaylistManager.setCurrentPlaylist(playlist("other"));
        // PLAYLIST_ID other with index 2 takes the manager's current playlist and plays the live
        // stream.
        service.onStartCommand(play.putExtra(P + "extra.PLAYLIST_ID", "other").putExtra(P + "extra.TRACK_INDEX", 2), 0, 2);
        assertSame(Radio230934_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals("Live", service.getNowPlayingText());
    }
}
