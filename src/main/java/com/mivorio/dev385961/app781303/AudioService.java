/*
 * Runs playback of one Playlist on the main thread. Start intents carry the play, pause, stop,
 * previous and next actions, MediaPlayer callbacks drive preparing, completion and errors, and the
 * playlist manager hands over playlists through the static running reference. start opens each
 * track in a new player; onPrepared, onCompletion and onError then move playback on. setState
 * sends the state broadcast and keeps the foreground notification in step: it shows the
 * notification while a track is loaded and removes it on Stopped. releasePlayer is the one way
 * back to Stopped, and every stop, failure and end of the list goes through it.
 */
package com.mivorio.dev385961.app781303;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current {@link Playlist} through a {@link MediaPlayer}. Started with the play, pause,
 * stop, previous and next actions and bound (through {@link ServiceBinder}; the START action only
 * binds) by the radio screen,
 * it tells of its state, the text of what plays, the position, track changes and errors by local
 * broadcast, and shows what plays in a foreground notification that opens the radio screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
    /**
     * Sent by name in the EXTRA_STATE extra of each state broadcast, and mirrored in the
     * playlist's playerState.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev385961.app781303.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    /**
     * Clients cannot see these private constants and get the action strings through the
     * get...Action methods at the end.
     */
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * The channel is created in onCreate on Android O and later, before any startForeground call
     * needs it.
     */
    private static final String CHANNEL_ID = "audio_player";
    /** The cache the radio screen makes its cache service's current one. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** The service while it runs; the manager's playlists reach it through it, on the main thread. */
    private static AudioService running;

    /**
     * Taken from any action intent that carries EXTRA_PLAYER_TYPE, kept when an intent lacks it,
     * and echoed in every state broadcast.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    /** The track the player holds, null when stopped. */
    private AudioItem currentItem;
    /** The downloaded file the player reads the remote track from, or null. */
    private String cachedPath;
    private String nowPlayingText;
    private State state = State.Stopped;
    /** Set when playback paused for a passing loss of audio focus: it resumes when focus returns. */
    private boolean autoResume;
    /**
     * Records a pause asked for while preparing; onPrepared then goes to Paused instead of
     * starting, and play or releasePlayer clears it.
     */
    private boolean pauseWhenPrepared;
    /** A playlist a play intent asked for while the manager loads it, and the track to play then. */
    private String pendingPlaylistId;
    /**
     * The index from the play intent, where -1 means the current track once the playlist arrives.
     */
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /** The manager loaded playlist (on its worker thread). */
    static void onPlaylistLoaded(Playlist playlist)
    {
        post(playlist);
    }

    /** The manager expanded playlist (on its worker thread). */
    static void onPlaylistExpanded(Playlist playlist)
    {
        post(playlist);
    }

    private static void post(final Playlist playlist)
    {
        // Posting to the main looper runs takePlaylist on the same thread as onStartCommand and
        // the player callbacks, so the fields need no locking. running is read when the post runs,
        // so a playlist that arrives after the service stopped is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                if (running != null) {
                    running.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist a play intent waits for is taken and played. A new copy of the playlist held is
     * taken with the modes set here and its cursor on the track that plays.
     */
    private void takePlaylist(Playlist newPlaylist)
    {
        // The playlist a play intent waits for is adopted and played at the stored index.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            play(pendingTrackIndex);
        } else if (newPlaylist != playlist && newPlaylist.isSameAs(playlist)) {
            newPlaylist.shuffleMode = playlist.shuffleMode;
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.playerState = state;
            // The loop condition checks currentItem, so with nothing loaded, or with the track
            // missing from the new copy, the copy keeps its own cursor. The player is not touched,
            // so playback continues.
            for (int i = 0; currentItem != null && i < newPlaylist.size(); i++) {
                if (AudioItem.isSame(currentItem, newPlaylist.getItem(i))) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // On Android O and later a notification must name an existing channel, and low importance
        // shows it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder through which the client reaches this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // An intent can be null when the system restarts a service, so the action check copes with
        // it.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Releasing first sends Stopped and removes the notification before stopSelf ends the
            // service.
            releasePlayer();
            stopSelf();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            playlist.moveToPrevious();
            start(playlist.getCurrentItem());
        } else if (ACTION_NEXT.equals(action)) {
            next(Playlist.AdvanceReason.MANUAL);
        }
        // The service is not restarted after being killed, so a killed service stays stopped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Releasing here also abandons audio focus and leaves the foreground.
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * A play intent may name a playlist by id: one not held here is taken from the manager, or,
     * when the manager has none, played once the load the intent carries has brought it.
     */
    private void onPlay(Intent intent)
    {
        // -1 when the intent gives no index, which makes play fall back to the cursor.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The manager is consulted only when an id is given and the playlist held differs from it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist managed = Radio230934_PlaylistManager.getCurrentPlaylist();
            // If the manager holds another playlist, or none, the request is stored and the
            // carried load is sent. takePlaylist plays the request once the manager posts the
            // loaded playlist. If the send fails, the request is forgotten and nothing plays.
            if (managed == null || !playlistId.equals(managed.id)) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
                return;
            }
            playlist = managed;
        }
        play(index);
    }

    /**
     * Plays the track at index; for an index with no track, the current one (the first when there
     * is none). The track the player holds goes on: it resumes when paused.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, index -1 with the cursor at -1 first advances the cursor, then plays the
        // track it lands on.
        if (!playlist.isValidIndex(index)) {
            if (playlist.getCurrentIndex() == -1) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The same track in an existing player is not restarted: a pending pause is cancelled, a
        // paused track resumes, and a preparing or playing one carries on.
        if (player != null && AudioItem.isSame(item, currentItem)) {
            pauseWhenPrepared = false;
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        start(item);
    }

    /** After the current track: the next one as shuffle and repeat say, or stop at the end. */
    private void next(Playlist.AdvanceReason reason)
    {
        // When moveToNext finds no track, playback stops and the notification goes away.
        if (playlist != null && playlist.moveToNext(reason)) {
            start(playlist.getCurrentItem());
        } else {
            releasePlayer();
        }
    }

    /** Opens item in a new player and prepares it; onPrepared starts it. */
    private void start(AudioItem item)
    {
        // Only the old player is freed here, not the state, so switching tracks goes straight to
        // Preparing with no Stopped broadcast in between.
        closePlayer();
        if (item == null) {
            releasePlayer();
            return;
        }
        currentItem = item;
        // Assets are never looked up in the cache; a remote track uses its downloaded file when
        // there is one.
        cachedPath = item.isAsset() ? null : getCachedPath(item);
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Tells clients the cursor index of the track now opening.
        Intent trackChanged = broadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackChanged);
        sendNowPlayingText();
        // Preparing puts the service in the foreground, with the notification showing the new
        // text.
        setState(State.Preparing);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player has the descriptor it needs once setDataSource returns, so it is
                // closed right after.
                descriptor.close();
            } else {
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            // Preparation runs in the background; it ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException e) {
            // An asset that cannot be opened, or a source the player rejects, stops playback with
            // an error broadcast.
            fail();
        }
    }

    /** The file the track was downloaded to, when the cache flags it cached and it exists. */
    private static String getCachedPath(AudioItem item)
    {
        // The map is the one registered under CACHE_FILE, or null when it has not been loaded.
        // Both the cached flag and the file's existence are needed: an entry flagged cached whose
        // file is gone plays from its uri.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
        return path.length() > 0 && new File(path).isFile() ? path : null;
    }

    private void resume()
    {
        // Focus is requested again on each start, so a focus change is reported while the track
        // plays.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
    }

    /** A track still preparing pauses as soon as it is ready. */
    private void pause()
    {
        // Paused and Stopped are left unchanged.
        if (state == State.Preparing) {
            pauseWhenPrepared = true;
        } else if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            // The pause position is sent so clients can show where the track stopped.
            Intent position = broadcast(BROADCAST_POSITION_CHANGED);
            position.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
            broadcastManager.sendBroadcast(position);
        }
    }

    /** Stops with an ERROR broadcast that names the track. */
    private void fail()
    {
        // The text is saved before releasePlayer clears it, so the message can still name the
        // track.
        String track = nowPlayingText;
        releasePlayer();
        Intent error = broadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, track));
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Frees only the player, leaving the track, text and state alone; start relies on that.
     */
    private void closePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Releases the player: playback stops and nothing plays any more. */
    public void releasePlayer()
    {
        closePlayer();
        currentItem = null;
        nowPlayingText = null;
        pauseWhenPrepared = false;
        // Focus is abandoned even if it was never held, so every stop ends with no focus.
        audioManager.abandonAudioFocus(this);
        // Only a real change is broadcast, so releasing an already stopped player sends nothing.
        if (state != State.Stopped) {
            setState(State.Stopped);
            sendNowPlayingText();
        }
    }

    private void setState(State newState)
    {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, and takePlaylist copies it to a newer copy of
            // the list.
            playlist.playerState = newState;
        }
        Intent changed = broadcast(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(changed);
        if (newState == State.Stopped) {
            stopForeground(true);
        } else {
            // startForeground is called on every non-stopped change, which also refreshes the
            // notification's text.
            startForeground(R.id.audio_player_notification, notification());
        }
    }

    /** Shows what plays; a tap opens the radio screen, marked as opened from here. */
    private Notification notification()
    {
        Intent open = new Intent(this, Radio230934.class)
                .putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.title : null)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void sendNowPlayingText()
    {
        Intent changed = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(changed);
    }

    private static Intent broadcast(String action)
    {
        Intent intent = new Intent(action);
        // The default category lets receivers whose filters list it receive the broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A pause asked for during preparation takes effect here, and the track waits paused at
        // its start.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(State.Paused);
        } else {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // COMPLETED lets the playlist apply the rules for a track that ended on its own, as
        // opposed to a user's skip.
        next(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and skip to the next track.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Playback resumes only after a pause caused by a passing focus loss; the flag is
            // cleared either way.
            if (autoResume && state == State.Paused) {
                resume();
            }
            autoResume = false;
        } else if (state == State.Playing) {
            pause();
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    public State getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** The position in the track in milliseconds, or -1 when none is playing or paused. */
    public int getCurrentPosition()
    {
        // The player exists in both of these states, so it can be asked for its position.
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /** True while a track is loaded: preparing, playing or paused. */
    public boolean isActive()
    {
        return state != State.Stopped;
    }

    /** True when the track loaded plays from a server, not from its downloaded file. */
    public boolean isStreaming()
    {
        // A remote track that plays from its downloaded file does not count as streaming.
        return currentItem != null && currentItem.isRemote() && cachedPath == null;
    }

    /** The title (or uri) of the track loaded, or the no-track text. */
    public String getNowPlayingText()
    {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // SEQUENTIAL stands in when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Lets a client choose whether a paused track resumes on the next focus gain.
     */
    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public String getPlayAction()
    {
        // Clients build their start intents with these actions.
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
