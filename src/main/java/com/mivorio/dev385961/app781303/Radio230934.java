/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls. It drives a bound
 * AudioService, mostly by sending it action intents, and mirrors the service's state from local
 * broadcasts. The playlist is either built inline from four string-array resources in onCreate, or
 * loaded, expanded and saved by Radio230934_PlaylistManager; PlaylistManagerReceiver turns that
 * manager's broadcasts into a new playlist, a sync with the service and a list refresh. onStart
 * binds the audio and cache services and registers four receivers, and onStop undoes all of it,
 * cancels the background CacheSyncTask and saves an expandable playlist. Track info runs an async
 * lookup behind progress dialog 3 and then shows dialog 2, and setting a ringtone passes through
 * write-settings and storage permission steps.
 */
package com.mivorio.dev385961.app781303;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-selection and
 * context-menu listener, which is why refreshList passes this activity to PlaylistAdapter three
 * times. Most state lives in instance fields used on the main thread; CacheSyncTask is the
 * exception, reading the playlist and both service references from a worker thread.
 */
public class Radio230934
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener,
        PlaylistAdapter.OnCreateContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; only isParentReachable consults it, passing the "material" key.
     */
    private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();
    /**
     * -1 until onCreate replaces it with SessionHelper.getDefaultNameId. Both share paths pass it
     * to SessionHelper.getName for the fallback text when no track text can be built.
     */
    int fallbackTextRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Together with pendingItemIndex this carries a ringtone request across the confirm dialog,
     * the system settings round trip and the permission result. The codes are 1 for ringtone, 2
     * for notification and 3 for alarm, as assigned in onContextItemSelected. A value of -1 in
     * either field means nothing is pending, and every path that finishes or abandons the request
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Null until it is built in onCreate or delivered by PlaylistManagerReceiver. When the audio
     * service already holds a playlist that isSameAs this one, onServiceConnected replaces this
     * field with the service's instance, so later index and mode changes made on either side land
     * on one object.
     */
    private Playlist playlist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Non-null once a sync has been launched. onStop cancels it and sets it back to null, and that
     * reset is what lets the next start run a sync again.
     */
    private Radio230934.CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until onCreateOptionsMenu runs, and kept null when the menu drops the refresh item. In
     * that state startRefreshAnimation only records the request instead of touching the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved in the instance state, so a rotation while an expansion is running brings the refresh
     * animation back on the new instance as soon as its menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set only
     * when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) should be open. onPrepareDialog fills the dialog
     * only when this is set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it, and it is reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the info dialog's text so that the dialog can be refilled after
     * recreation. fillTrackInfo and the metadata listener write them, and onSaveInstanceState
     * saves every one. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a lookup behind the progress dialog (id 3) is pending. It is saved as a
     * parcelable, so after recreation onCreate can tell that a lookup was running. showTrackInfo,
     * the metadata listener, the IOException path and cancellation all clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Set from the return value of bindService in onStart rather than from the connection
     * callback. A failed bind therefore stays false and is retried on the next start.
     */
    private boolean cacheServiceBound;
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called, so a second bind is not issued before
     * onServiceConnected arrives. onStop unbinds when either this flag or audioServiceBound is
     * set.
     */
    private boolean audioServiceBindRequested = false;
    /**
     * The running lookup. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed, and cleared by each completion path.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a live stream's uri by isNewBadHtml. When the two match, the statistics lookup
     * is skipped and the dialog opens with empty statistics. It is kept in the saved instance
     * state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through Radio230934_PlaylistManager rather than being built
     * inline. When it is set, onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean configChanging;
    /**
     * autoPlayPending is set only on a fresh launch that did not come from a notification and
     * stands for track 0. autoPlayTrack holds the AutoPlayTrack extra of the launch intent, with
     * -1 when none was given.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * These view references are looked up lazily and cached, and the lookup is retried on later
     * calls while the view is still missing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Also works as a flag. playTrack and onStop set it to null, and updateNowPlayingUi sets the
     * title from the service only while it is null. The title is therefore refreshed once after a
     * new track or a restart, and is otherwise left to the broadcasts.
     */
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the view is absent. It is saved across
     * recreation and compared with the no_track string to decide whether a stop or a late
     * now-playing text should clear the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * applyToolbarTheme overwrites both of these. onCreate calls it with -1, and
     * onToolbarSwatchReady calls it with the swatch's body text colour.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Context menu switches. Each one enables an entry in onCreatePlaylistContextMenu and is
     * checked again in onContextItemSelected; the ringtone entry also requires isPhone.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Flipped on every blink tick. The tick makes the time view visible when this is true and
     * invisible when it is false.
     */
    private boolean blinkState = false;
    /**
     * Created along with the activity on the main thread, so the runnables it posts run there. The
     * lookup callbacks use it to reach the dialog methods.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Reacts to the audio service binding. It syncs the playlist between the activity and the
     * service, refreshes the controls and carries out any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The code below checks this reference for null before each use.
            Radio230934.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio230934.this.audioServiceBound = true;
            // The controls are refreshed first, so the state is right even before any playlist
            // handover. updateNowPlayingUi itself does nothing until a playlist is loaded.
            Radio230934.this.updateNowPlayingUi();
            if (Radio230934.this.audioService != null && Radio230934.this.isPlayingThisPlaylist()
                    && Radio230934.this.audioService.getState() == AudioService.State.Paused) {
                Radio230934.this.startBlinking();
            }
            // There are three cases. If the service holds a non-empty playlist that isSameAs ours,
            // its instance is adopted. If it holds none or an empty one, ours is handed over. If
            // it holds a different one, that playlist is left playing untouched.
            if (Radio230934.this.playlist != null && Radio230934.this.audioService != null) {
                Playlist playlist = Radio230934.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio230934.this.playlist.isSameAs(playlist)) {
                        Radio230934.this.playlist = playlist;
                        Radio230934.this.audioService.playerType = 3;
                        Radio230934.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio230934.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio230934.this.audioService.setPlaylist(Radio230934.this.playlist);
                    Radio230934.this.audioService.playerType = 3;
                    Radio230934.this.audioService.setAutoResume(false);
                }

                // Autoplay runs at most once: an explicit AutoPlayTrack wins, otherwise track 0 is
                // used when autoPlayPending is set. Both are cleared here. refreshList clears them
                // too, so whichever of the two first has both a playlist and a service does the
                // autoplay. As there, it starts only when the service is stopped, or paused on a
                // different playlist.
                boolean idle = Radio230934.this.audioService.isStopped()
                        || Radio230934.this.audioService.isPaused() && !Radio230934.this.isPlayingThisPlaylist();
                if (Radio230934.this.autoPlayTrack >= 0) {
                    if (idle) {
                        Radio230934.this.playTrack(Radio230934.this.autoPlayTrack);
                    }
                    Radio230934.this.autoPlayTrack = -1;
                    Radio230934.this.autoPlayPending = false;
                } else if (Radio230934.this.autoPlayPending) {
                    if (idle) {
                        Radio230934.this.playTrack(0);
                    }
                    Radio230934.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio230934.this.audioServiceBound = false;
        }
    };
    /**
     * Points the cache service at the shared cache file, merges any leftover per-activity cache
     * into it, and then starts the cache sync now that the service is available.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio230934.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio230934.this.cacheServiceBound = true;
            if ("audio_cache.dat".length() > 0) {
                // When another cache file is current, it is registered and saved before the switch
                // so its entries are kept. With a loaded cache but no current file name, the
                // switch gets true instead. With no cache loaded at all, the service simply
                // switches to the shared file with false.
                if (Radio230934.this.audioCacheService.currentCache != null) {
                    if (!"audio_cache.dat".equals(Radio230934.this.audioCacheService.currentFile)) {
                        if (Radio230934.this.audioCacheService.currentFile != null && Radio230934.this.audioCacheService.currentFile.length() > 0) {
                            AudioCacheService.registerCache(Radio230934.this.audioCacheService.currentFile, Radio230934.this.audioCacheService.currentCache);
                            Radio230934.this.audioCacheService.saveCache(Radio230934.this.audioCacheService.currentFile);
                            Radio230934.this.audioCacheService.switchCache("audio_cache.dat", false);
                        } else {
                            Radio230934.this.audioCacheService.switchCache("audio_cache.dat", true);
                        }
                    }
                } else {
                    Radio230934.this.audioCacheService.switchCache("audio_cache.dat", false);
                }
            }

            AudioCacheService cacheService = Radio230934.this.audioCacheService;
            String cacheFilename = "Radio230934_cache.dat";
            boolean notFound = false;
            if (cacheFilename.length() > 0) {
                if (cacheFilename.length() > 0) {
                    // A notfound_ flag in the service's own preferences marks the per-activity
                    // file as known to be absent, and no loader is started for it.
                    SharedPreferences sharedPreferences = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                    if (sharedPreferences != null) {
                        notFound = sharedPreferences.getBoolean("notfound_".concat(String.valueOf(cacheFilename)), false);
                    }
                }

                // Merge a leftover per-activity cache file into the shared audio cache
                if (!notFound && !cacheFilename.equals(cacheService.currentFile)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev385961.app781303.extra.FILENAME", cacheFilename);
                    intent.putExtra("com.mivorio.dev385961.app781303.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }
            // startCacheSync also needs a playlist. If none is loaded yet, the sync starts later
            // from refreshList.
            Radio230934.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio230934.this.cacheServiceBound = false;
            // The loader reference is dropped together with the binding.
            Radio230934.this.pendingLoader = null;
        }
    };
    private AudioCacheApi pendingLoader;
    /**
     * Tick for the paused state. It alternates the elapsed time view between visible and
     * invisible, so the time blinks; startBlinking and stopBlinking drive the timer.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio230934.this.currentTimeView != null) {
                if (Radio230934.this.blinkState) {
                    Radio230934.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio230934.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio230934.this.blinkState = !Radio230934.this.blinkState;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service once a second. It posts itself
     * again only while the service reports playing, so a pause or stop ends the loop after one
     * more tick. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio230934.this.audioService != null) {
                if (Radio230934.this.seekBar != null) {
                    int currentTime = Radio230934.this.audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        Radio230934.this.seekBar.setProgress(currentTime);
                        Radio230934.this.setCurrentTime(TimeFormat.format(currentTime));
                    } else {
                        Radio230934.this.seekBar.setProgress(currentTime);
                        Radio230934.this.setCurrentTime("0:00");
                    }

                    if (Radio230934.this.audioService.isPlaying()) {
                        Radio230934.this.seekBar.postDelayed(Radio230934.this.progressUpdater, 1000L);
                    }
                } else {
                    int currentTime = Radio230934.this.audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        Radio230934.this.setCurrentTime(TimeFormat.format(currentTime));
                    } else {
                        Radio230934.this.setCurrentTime("0:00");
                    }

                    if (Radio230934.this.audioService.isPlaying()) {
                        Radio230934.this.currentTimeView.postDelayed(Radio230934.this.progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Builds the share text for an item. It takes the title, then whichever of artist, album and
     * composer are non-empty, inside parentheses and separated by commas, then the uri for remote
     * items. Example: title "Song", artist "A", no album and composer "C" on a local file gives
     * "Song (A, C)". With no title, the uri alone is used. The result goes through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String composer = audioItem.composer;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useComposer = composer != null && composer.length() > 0;
                if (useArtist || useAlbum || useComposer) {
                    nowPlaying = title + " (";
                    if (useArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (useAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }

                        if (useComposer) {
                            nowPlaying = nowPlaying + ", " + composer;
                        }
                    } else if (useAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (useComposer) {
                            nowPlaying = nowPlaying + ", " + composer;
                        }
                    } else if (useComposer) {
                        nowPlaying = nowPlaying + composer;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }

                // Remote items also carry their address, separated from the text by one space.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs a ringtone request once storage write permission is held, and asks for the permission
     * otherwise. The request code and track are stored first because both the dialog and the
     * system prompt answer asynchronously and read them back from the fields.
     */
    private void ensureStoragePermissionAndSet(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a rationale dialog comes first. Positive requests the
            // permission, negative or any other button or cancel clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Only the dialog buttons and cancel decide what happens next; the positive button
                // reuses the stored code so onRequestPermissionsResult can map it.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio230934.this.pendingRequestCode = -1;
                                Radio230934.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio230934.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio230934.this.pendingRequestCode);
                                break;
                            default:
                                Radio230934.this.pendingRequestCode = -1;
                                Radio230934.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio230934.this.pendingRequestCode = -1;
                        Radio230934.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is needed here, so the system prompt appears directly and
                // onRequestPermissionsResult continues with the same code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already held, so codes 1, 2 and 3 map straight to the
            // RingtoneManager types ringtone, notification and alarm.
            switch(requestCode) {
                case 1:
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Only this direct path finishes the request here. The prompt paths are finished by
            // the dialog listeners or by onRequestPermissionsResult.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to read the saved playlist file named here. maxAge is sent
     * in milliseconds as the MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, and the second one makes it expand the
     * playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.action.LOAD", null,
                this, Radio230934_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev385961.app781303.PlaylistManager.extra.FILENAME", "Radio230934_playlist.json");
        intent.putExtra("com.mivorio.dev385961.app781303.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called from a lookup callback, so all dialog work is posted to the main-thread handler. The
     * lookup fields are cleared at once, so a state save in between no longer records a running
     * lookup. The progress dialog is removed rather than dismissed, so a later showDialog(3)
     * builds and prepares a fresh one.
     */
    private void showTrackInfo(final AudioItem mediaItem, final StreamStats stats) {
        this.currentTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio230934.this.removeDialog(3);
                    // Must run before showDialog(2), because onPrepareDialog fills the dialog from
                    // the fields this sets.
                    Radio230934.this.fillTrackInfo(mediaItem, stats);
                    Radio230934.this.trackInfoScrollY = 0;
                    Radio230934.this.showingTrackInfo = true;
                    Radio230934.this.showDialog(2);
                    Radio230934.this.isNewBadHtml(mediaItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which may be a
     * separate object, and stores it. getPlaylistMode reads the stored value first, so later loads
     * and expansions start with this mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the value is on disk before this method returns.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service's setter and to this playlist, then stores it.
     * PlaylistManagerReceiver resets repeat to OFF on every load or expansion.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Prepares the info dialog text for a stream. With statistics, the stream's current title is
     * appended to the item title after a blank line. Example: item "Radio One" and stream title
     * "News" give "Radio One", a blank line, then "News". The statistics text lists online status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Without statistics
     * only the title and description are kept. Artist, album and year are emptied in every case.
     */
    private void fillTrackInfo(AudioItem mediaItem, StreamStats stats) {
        String shoutcastText;
        // Statistics that are the StreamStats.empty() object are treated the same as no
        // statistics.
        if (stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = stats.getTitle().length() > 0
                    ? mediaItem.title + lineSeparator + lineSeparator + stats.getTitle() : mediaItem.title;
            shoutcastText = this.getString(stats.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners,
                    stats.peakListeners) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners,
                    stats.maxListeners) + lineSeparator
                    + this.getString(R.string.metadata_bitrate,
                    stats.bitrate);
        } else {
            this.trackInfoTitle = mediaItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = mediaItem.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one of them is visible afterwards. Pause shows only when
     * playing is true and the service holds this playlist, so playback from another screen never
     * shows a pause button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. A null uri gives false, so a
     * stream without an address opens with empty statistics.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Needed before the ringtone path on API 23 and up. The positive button opens the system
     * screen that grants write settings to this package, using request code 50. onActivityResult
     * matches that code and continues with the stored code and track. The other buttons and cancel
     * drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio230934.this.pendingRequestCode = -1;
                        Radio230934.this.pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev385961.app781303"));
                        Radio230934.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio230934.this.pendingRequestCode = -1;
                        Radio230934.this.pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio230934.this.pendingRequestCode = -1;
                Radio230934.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position. If the service's
     * playlist differs field by field from this.playlist and is not isSameAs newPlaylist, the
     * service keeps its own playlist and nothing changes. Otherwise the service's current track is
     * found in newPlaylist, its player state is copied across, and newPlaylist is installed. When
     * the service has no playlist, newPlaylist is installed straight away.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = this.playlist;
                boolean same = true;
                // The same instance counts as equal, and a null this.playlist counts as different.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        Playlist other = current;
                        if (!ObjectUtil.equal(servicePlaylist.title, other.title) || !ObjectUtil.equal(servicePlaylist.id, other.id)
                                || !ObjectUtil.equal(servicePlaylist.author, other.author) || !ObjectUtil.equal(servicePlaylist.folder, other.folder)
                                || !ObjectUtil.equal(servicePlaylist.shuffleMode, other.shuffleMode) || !ObjectUtil.equal(servicePlaylist.imageUrl, other.imageUrl)
                                || !ObjectUtil.equal(servicePlaylist.repeatMode, other.repeatMode) || !ObjectUtil.equal(servicePlaylist.link, other.link)
                                || !ObjectUtil.equal(servicePlaylist.items, other.items) || !ObjectUtil.equal(servicePlaylist.source, other.source)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // Even with field differences, a newPlaylist that isSameAs the service's playlist
                // is a new version of what is playing, so its index is brought in line.
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is playing within the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise a search runs, first by equals and then by uri ignoring case.
                    // Example: index 2 no longer holds the playing item, which sits at position 5
                    // of the new list, so 5 is chosen.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the list shows the same playing or paused state the service has.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the player controls. A color of -1 means no explicit colour was given: the icon colour
     * of the toolbar_theme attribute is used, and if that attribute is missing, textColor keeps
     * its previous value. The accent starts as the text colour and is replaced by the theme's
     * secondary colour when the theme exists. SRC_IN paints every opaque icon pixel in the colour,
     * keeping only the icon's shape.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        this.accentColor = this.textColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), this.textColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates the request, then hands the job to SetRingtoneService. External storage must be
     * mounted writable, a playlist and an item at itemIndex must exist, and the item must not be a
     * live stream. A ringtone, unlike a notification or alarm sound, also needs a phone. Each
     * failed check shows its own toast.
     */
    private void setRingtoneOfType(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem mediaItem;
                if (this.playlist.isValidIndex(itemIndex)) {
                    mediaItem = this.playlist.getItem(itemIndex);
                } else {
                    mediaItem = null;
                }
                if (mediaItem != null) {
                    if (mediaItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!this.isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev385961.app781303.SetRingtoneService.AUDIO_ITEM", mediaItem);
                    // The playlist folder goes along with the item because item uris are relative
                    // to it, just as onPrepareDialog joins the two for asset lookups.
                    intent.putExtra("com.mivorio.dev385961.app781303.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev385961.app781303.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up and caches the time view on first use, and does nothing when the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Starts playback of one track. The local cursor moves first; nothing is started unless the
     * adapter has an item at that index and a service reference exists. The playlist is handed to
     * the service, then a play intent carrying TRACK_INDEX goes out through startService. Setting
     * trackTitleView to null makes the next updateNowPlayingUi set the title, either here when
     * bound or in onServiceConnected after binding.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev385961.app781303.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            // A reference from an earlier binding can still be set while unbound, so the service
            // is bound again here.
            if (!this.audioServiceBound) {
                this.audioServiceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlayingUi();
        }
    }

    /**
     * statusText is stored before the view check, so the title survives in the saved state even
     * when the view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Returns the display name for the three RingtoneManager types. Any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return this.getString(nameRes);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it
     * afterwards. The intent carries only resource ids, a file name and flags. The empty playlist
     * shell, with this screen's source folder, id and modes, therefore travels through the
     * manager's static setCurrentPlaylist and must be set before the service starts.
     * PlaylistManagerReceiver stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio230934_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.source = "Radio230934/radio_playlist_3";
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Radio230934_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev385961.app781303.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio230934_track_files);
        intent.putExtra("com.mivorio.dev385961.app781303.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio230934_track_titles);
        intent.putExtra("com.mivorio.dev385961.app781303.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio230934_track_descriptions);
        intent.putExtra("com.mivorio.dev385961.app781303.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio230934_track_types);
        intent.putExtra("com.mivorio.dev385961.app781303.PlaylistManager.extra.FILENAME", "Radio230934_playlist.json");
        intent.putExtra("com.mivorio.dev385961.app781303.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist. On the first call it creates the adapter, and afterwards it
     * swaps the adapter's playlist. It then scrolls back to the saved position, starts the cache
     * sync and carries out any pending autoplay. Without a service the autoplay stays pending.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        this.startCacheSync();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // The guard keeps a track that is already playing or paused from this playlist
                // from being restarted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an explicit track or a pending autoplay there is nothing more to do, and
                // the reset below is not needed because the flag is already false.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A fixed name, so every audio screen shares these mode settings.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev385961.app781303.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in this order: the stored preference, then this playlist's mode,
     * then the service's, then SEQUENTIAL. A stored name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the index written by saveListState, defaulting to 0, the top. getPreferences is
     * private to this activity class, unlike the shared getAudioPreferences.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, becomes 0. When a
     * playlist exists, its player state and current index are stored alongside.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Cancels the pending tick and clears the running flag, so startBlinking can post again. The
     * time view is forced visible so the last tick does not leave it hidden. Nothing happens
     * before the time view has been looked up.
     */
    private void stopBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            BlinkTimer blinker = this.progressBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service exists, a playlist is loaded and the service's playlist isSameAs
     * it. This is the gate for every control that acts on the service's current track.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the write settings permission is granted at install time, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * A missing TelephonyManager also counts as a phone.
     */
    private boolean isPhone() {
        // "phone" is Context.TELEPHONY_SERVICE, and PHONE_TYPE_NONE means the device has no voice
        // radio.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED. A read-only mount fails this check, while
        // CacheSyncTask also accepts that state.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the menu item's action view starts the animation. A request made before the menu
     * exists is picked up by onCreateOptionsMenu through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            // The menu item is not created yet; start once it is
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Also drops any deferred start, so the next menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The running flag keeps repeated Paused events from posting the tick more than once. The
     * first tick comes after the timer's interval.
     */
    private void startBlinking() {
        if (this.progressBlinker != null) {
            BlinkTimer blinker = this.progressBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Brings the controls up to date when the service plays this playlist. That covers the title
     * when trackTitleView was cleared, the elapsed time (0:00 when inactive or at position -1),
     * the progress loop while playing, and the play or pause button. Playback of another playlist
     * leaves the controls untouched.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                this.setCurrentTime(position != -1 ? TimeFormat.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static setter before starting it, because the
     * intent carries only the action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.action.SAVE", null,
                this, Radio230934_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev385961.app781303.PlaylistManager.extra.FILENAME", "Radio230934_playlist.json");
        Radio230934_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Runs the cache sync once both the playlist and the cache service are there, once per start.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask == null && this.playlist != null && this.audioCacheService != null) {
            this.cacheSyncTask = new CacheSyncTask();
            // The task reads everything through this reference, so it is set before execute.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on storage and with what the
     * audio service is playing. It runs off the main thread, reading the activity's playlist and
     * services directly. Its Boolean result reports whether any record changed, so onPostExecute
     * redraws the list only then. The loops check isCancelled, so onStop can end the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio230934 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            Playlist playlist = this.activity.playlist;
            if (playlist != null && this.activity.audioCacheService != null) {
                String mediaState = Environment.getExternalStorageState();
                // Read-only storage still allows checking whether cached files exist.
                boolean storageFound = "mounted".equals(mediaState) || "mounted_ro".equals(mediaState);
                // Queued downloads are started only while a connection is available.
                boolean connected = ConnectivityChecker.isConnected();
                AudioItem currentTrack;
                boolean currentTrackPlayingInCurrentPlaylist;
                // With a service reference, playback state is reconciled as well; the else branch
                // only checks files.
                if (this.activity.audioService != null) {
                    currentTrackPlayingInCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    if (currentTrackPlayingInCurrentPlaylist) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, no row here is current, so any
                        // PLAYING or STREAMING status below is reset to STOPPED.
                        currentTrack = AudioItem.empty();
                    }

                    int numTracks = this.activity.playlist.size();

                    for(int i = 0; i < numTracks && !this.isCancelled(); ++i) {
                        AudioItem mediaItem = this.activity.playlist.getItem(i);
                        if (mediaItem != null) {
                            String mediaUri = mediaItem.uri;
                            boolean isCurrentTrack = false;
                            if (currentTrack != null && mediaItem.uri != null && currentTrack.uri != null) {
                                // Uris are normalised and compared ignoring case, so differently
                                // written forms of one address still match.
                                isCurrentTrack = AudioItem.normalizeUri(mediaItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                            }

                            boolean fileFound;
                            if (this.activity.audioCacheService.hasCacheEntry(mediaUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(mediaUri);
                                // A cached flag whose file is gone is cleared. A DOWNLOADED status
                                // becomes cached when the file exists and falls back to NONE when
                                // it does not. A file counts as present only with storage
                                // available, a non-empty filename and an existing file at the
                                // service's cache path.
                                if (cacheItem.cached) {
                                    fileFound = false;
                                    if (storageFound && this.activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(this.activity.audioCacheService.getCachePath(cacheItem.filename)).exists()) {
                                        fileFound = true;
                                    }

                                    if (!fileFound) {
                                        this.activity.audioCacheService.setCacheFlag(mediaUri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    fileFound = false;
                                    if (storageFound && this.activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(this.activity.audioCacheService.getCachePath(cacheItem.filename)).exists()) {
                                        fileFound = true;
                                    }

                                    if (fileFound) {
                                        this.activity.audioCacheService.setCacheFlag(mediaUri, true);
                                    } else {
                                        this.activity.audioCacheService.setCacheStatus(mediaUri, CacheItem.CacheStatus.NONE);
                                    }

                                    needUpdate = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Two follow-ups depend on the status. A QUEUED download starts
                                // while online, if the item can be downloaded and is not a live
                                // stream. A PLAYING or STREAMING record for a track that is not
                                // current is reset to STOPPED.
                                if (connected && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(mediaItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!currentTrackPlayingInCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setCacheStatus(mediaUri, CacheItem.CacheStatus.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. A stopped service leaves the
                            // record as it is.
                            if (currentTrackPlayingInCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheStatus cacheStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }

                                    this.activity.audioCacheService.setCacheStatus(mediaUri, cacheStatus);
                                    needUpdate = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setCacheStatus(mediaUri, CacheItem.CacheStatus.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    int numTracks = this.activity.playlist.size();

                    for(int i = 0; i < numTracks && !this.isCancelled(); ++i) {
                        currentTrack = this.activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String mediaUri = currentTrack.uri;
                            if (this.activity.audioCacheService.hasCacheEntry(mediaUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(mediaUri);
                                boolean fileFound;
                                if (cacheItem.cached) {
                                    fileFound = false;
                                    if (storageFound && this.activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(this.activity.audioCacheService.getCachePath(cacheItem.filename)).exists()) {
                                        fileFound = true;
                                    }

                                    if (!fileFound) {
                                        this.activity.audioCacheService.setCacheFlag(mediaUri, false);
                                    } else {
                                        // A cached entry whose file exists is already correct, so
                                        // it neither changes nor counts as an update.
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        // Entries that are neither cached nor DOWNLOADED need no
                                        // file check here.
                                        continue;
                                    }

                                    fileFound = false;
                                    if (storageFound && this.activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(this.activity.audioCacheService.getCachePath(cacheItem.filename)).exists()) {
                                        fileFound = true;
                                    }

                                    if (fileFound) {
                                        this.activity.audioCacheService.setCacheFlag(mediaUri, true);
                                    } else {
                                        this.activity.audioCacheService.setCacheStatus(mediaUri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            return needUpdate;
        }

        /**
         * Runs on the main thread after the background pass. A cancelled task, or one that changed
         * nothing, leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean)result;
            if (!this.isCancelled() && needUpdate && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    @Override
    public final void onPlaylistItemSelected(int index) {
        // A negative index means no row was chosen, so it is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for one row. Each entry's group id encodes the action and its item
     * id encodes the row index, which onContextItemSelected decodes. An invalid index or a missing
     * playlist leaves the menu empty, and the track info entry needs an actual item.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem mediaItem = this.playlist.getItem(index);
            if (mediaItem != null) {
                menu.setHeaderTitle(mediaItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio230934_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities treated as parents come from the activity_000_classes
        // array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the return from the write settings screen (request 50). The result code is ignored
     * and canWriteSettings is asked again. If the permission now holds, the stored request moves
     * on to the storage permission step; otherwise it is dropped. Every request code also reaches
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.ensureStoragePermissionAndSet(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a service. Prev and
     * next go through the service only while it plays this playlist, and otherwise just move the
     * local cursor and redraw the list. The shuffle and repeat indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int controlId = view.getId();
        if (controlId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Starts at the playlist's current index, or at 0 when no playlist is loaded.
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev385961.app781303.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev385961.app781303.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (controlId == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (controlId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (controlId == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.moveToPrevious();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (controlId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (controlId == R.id.indicator_shuffle) {
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (controlId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
            // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
            switch(this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Runs an action chosen from a row's context menu: the group id picks the action and the item
     * id is the row index. Items with id -1 and unknown groups go to super. Every recognised group
     * returns true, whether or not it could act.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent = null;
            boolean invalidateView = false;
            switch(item.getGroupId()) {
                // Ringtone, notification and alarm share one chain: write settings first, then
                // storage permission, then setRingtoneOfType. The group number doubles as the
                // request code.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermissionAndSet(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermissionAndSet(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermissionAndSet(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // The share text comes from buildNowPlayingText and falls back to the session name
                // when empty. A missing item or playlist shows a toast instead of sharing.
                case 4:
                    if (this.shareEnabled) {
                        String message = "";
                        if (this.playlist != null) {
                            AudioItem mediaItem = this.playlist.getItem(trackIndex);
                            if (mediaItem != null) {
                                message = this.buildNowPlayingText(mediaItem);
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, SessionHelper.getName(this, this.fallbackTextRes));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem mediaItem = this.playlist.getItem(trackIndex);
                        if (mediaItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the lookup.
                            this.trackInfoItem = mediaItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and then play. The play request is wrapped in a PendingIntent carrying
                // the track index, playlist id, manager prefix, title, and a nested PendingIntent
                // for the manager's load intent; it goes to the cache service as the download's
                // autoplay intent. Fresh request codes from RequestCodes.next keep these
                // PendingIntents from matching, and so overwriting, earlier ones.
                case 11:
                    if (this.playlist != null) {
                        AudioItem mediaItem = this.playlist.getItem(trackIndex);
                        if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = mediaItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev385961.app781303.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev385961.app781303.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev385961.app781303.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev385961.app781303.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev385961.app781303.extra.PLAYLIST_MANAGER_PREFIX", Radio230934_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev385961.app781303.extra.TITLE", title);
                            }
                            Intent managerIntent = Radio230934_PlaylistManager.createLoadIntent(this, "Radio230934_playlist.json");
                            playIntent.putExtra("com.mivorio.dev385961.app781303.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pending != null) {
                                // The bound cache service is called directly. Without it, the
                                // DOWNLOAD action starts the service with the same uri and
                                // autoplay intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(mediaItem.uri, false, true, pending);
                                } else {
                                    intent = new Intent("com.mivorio.dev385961.app781303.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev385961.app781303.extra.FROM_URI", mediaItem.uri);
                                    intent.putExtra("com.mivorio.dev385961.app781303.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev385961.app781303.extra.AUTOPLAY_INTENT", pending);
                                    this.startService(intent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem mediaItem = this.playlist.getItem(trackIndex);
                        // A plain download without autoplay. Live streams and items that cannot be
                        // downloaded are skipped.
                        if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev385961.app781303.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev385961.app781303.extra.FROM_URI", mediaItem.uri);
                                intent.putExtra("com.mivorio.dev385961.app781303.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.downloadFile(mediaItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem mediaItem = this.playlist.getItem(trackIndex);
                        if (mediaItem != null) {
                            AudioCacheService audioCacheService = this.audioCacheService;
                            String mediaUri = mediaItem.uri;
                            // Only QUEUED or DOWNLOADING entries can be cancelled. The request
                            // goes to FileDownloader with the uri, the current time and the
                            // current cache file name.
                            if (audioCacheService.currentCache != null && mediaUri != null && mediaUri.length() > 0) {
                                CacheItem.CacheStatus status = audioCacheService.currentCache.getStatus(mediaUri);
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.mivorio.dev385961.app781303.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev385961.app781303.extra.FROM_URI", mediaUri);
                                    cancelIntent.putExtra("com.mivorio.dev385961.app781303.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.mivorio.dev385961.app781303.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds, so playback started elsewhere is not touched.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 18:
                    // Resets the row's cache progress to 0, releasing the player first when the
                    // row is the one the service is on. Without a cache service, only the
                    // current-track case does anything.
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            invalidateView = true;
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.releasePlayer();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setCacheProgress(this.playlist.getItemUri(trackIndex), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            invalidateView = true;
                            this.audioCacheService.setCacheProgress(this.playlist.getItemUri(trackIndex), 0);
                        }

                        if (invalidateView) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem mediaItem = this.playlist.getItem(trackIndex);
                        if (mediaItem != null) {
                            // Deletes the row's cached file, either directly through the bound
                            // service or by starting the service with the DELETE action.
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev385961.app781303.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev385961.app781303.extra.FROM_URI", mediaItem.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.deleteCache(mediaItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Builds the screen, restores saved state, reads autoplay requests from the launch intent and
     * obtains the playlist. With no manager state and an expandable playlist, the manager loads
     * it. With no manager state and a fixed playlist, it is built here from resources. When the
     * manager already has state, only flags are set. Services and receivers are connected later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio230934_activity_title);

        // The controls must be inflated from the stub before the buttons below can be found.
        ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip laying itself out again.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackTextRes == -1) {
            this.fallbackTextRes = SessionHelper.getDefaultNameId(this);
        }

        boolean trackInfoLookupRunning;
        // Restores everything onSaveInstanceState wrote, under the same keys. A restored non-null
        // trackInfoItem means a lookup was running.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoLookupRunning = this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoLookupRunning = false;
        }

        boolean fromNotification = false;
        Intent startedBy = this.getIntent();
        if (startedBy != null) {
            // AutoPlayTrack selects a track to start, and fromNotification suppresses the default
            // autoplay.
            this.autoPlayTrack = startedBy.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startedBy.getBooleanExtra("fromNotification", false);
        }

        // Example: after a rotation savedInstanceState is non-null, so this is false and playback
        // is not restarted.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!Radio230934_PlaylistManager.hasState(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, sent as the MAX_AGE_MILLISECS extra.
                if (!this.showingTrackInfo && !trackInfoLookupRunning) {
                    // While track info is shown or being fetched, 0 is passed instead.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.Builder playlistExpander = new Playlist.Builder(this);
                playlistExpander.source = "Radio230934/radio_playlist_3";
                playlistExpander.status = Playlist.Builder.Status.RUNNING;
                Resources resources = this.getResources();
                // The four arrays are parallel: entry i of each describes track i.
                String[] trackFilenames = resources.getStringArray(R.array.Radio230934_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Radio230934_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Radio230934_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Radio230934_track_types);
                playlistExpander.items = null;
                playlistExpander.status = Playlist.Builder.Status.RUNNING;
                building: {
                    // With a missing array or unequal lengths, items stays null, yet the timestamp
                    // and DONE status are still set and a playlist without items is built.
                    if (trackFilenames != null && trackTitles != null && trackDescriptions != null && trackTypes != null && trackFilenames.length == trackTitles.length && trackFilenames.length == trackDescriptions.length && trackFilenames.length == trackTypes.length) {
                        playlistExpander.items = new ArrayList<>(trackFilenames.length);
                        int len = trackFilenames.length;

                        for(int i = 0; i < len; ++i) {
                            if (playlistExpander.status == Playlist.Builder.Status.CANCELLED) {
                                break building;
                            }
                            String trackFilename = trackFilenames[i];
                            // valueOf throws when a type string names no AudioItem.Type constant.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder mediaItemBuilder = new AudioItem.Builder();
                            mediaItemBuilder.uri = trackFilename;
                            mediaItemBuilder.title = trackTitles[i];
                            mediaItemBuilder.description = trackDescriptions[i];
                            mediaItemBuilder.type = trackType;
                            AudioItem mediaItem = mediaItemBuilder.build();
                            playlistExpander.items.add(mediaItem);
                        }
                    }

                    playlistExpander.timestamp = System.currentTimeMillis();
                    playlistExpander.status = Playlist.Builder.Status.DONE;
                }
                playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The flags are derived only on a fresh launch, because a restore has already
                // brought them back.
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this);
            }

            // If an expansion is still running, the refresh animation continues on this new
            // instance.
            if (Radio230934_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Fills the ad area below the content through AdBanner.
        AdBanner.show(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in the rotation field.
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Tints the controls from the theme until onToolbarSwatchReady supplies the swatch colour.
        this.applyToolbarTheme(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 is the progress dialog shown during a lookup; other
     * ids go to super. Each managed dialog is created once and reused until removeDialog discards
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progress;
        switch(id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag makes onSaveInstanceState record the dialog as closed.
                        Radio230934.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio230934.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog
                        // only while a task is recorded. Without a task, the dialog is just
                        // dismissed and stays cached.
                        if (Radio230934.this.currentTask != null) {
                            Radio230934.this.currentTask.cancel(true);
                            Radio230934.this.currentTask = null;
                            Radio230934.this.trackInfoItem = null;
                            Radio230934.this.removeDialog(3);
                        }

                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share action is always shown as an action. The refresh item
     * exists only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater optionsMenuInflater = this.getMenuInflater();
        optionsMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists, and a start deferred by
        // startRefreshAnimation happens now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(optionsMenuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Shows the ad banner again once the base class signals a delayed ad load.
        AdBanner.show(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup with interruption and drops the lookup item and the service
        // reference. Unbinding already happened in onStop.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles menu actions. Each handled case sets processed, so super is skipped. The shuffle
     * items leave it false and also reach super, and the repeat items reach super when no playlist
     * is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList restores it after the
                // expansion.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    processed = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    processed = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    processed = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share:
                String message = "";
                // While the service is active, the share text is its now-playing text, unless that
                // is the no_track placeholder, plus the uri of a remote item. Otherwise the text
                // is built from the playlist's current item. If neither yields text, the session
                // name is shared.
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        message = this.buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String mediaTitle = this.audioService.getNowPlayingText();
                    if (mediaTitle != null && mediaTitle.length() > 0 && !mediaTitle.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, mediaTitle);
                    }

                    AudioItem mediaItem = this.audioService.getCurrentItem();
                    if (mediaItem != null && mediaItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + mediaItem.uri;
                    }
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, SessionHelper.getName(this, this.fallbackTextRes));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(intent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                processed = true;
                break;
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position every time the screen leaves the foreground.
        this.saveListState();
        this.configChanging = false;
    }

    /**
     * Refreshes a managed dialog before it is shown. For id 2 it copies the saved info fields into
     * the view, hiding each section's heading, divider and text when the value is empty. For id 3
     * it starts the lookup for trackInfoItem, or removes the progress dialog when there is no
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        View heading;
        View line;
        switch(id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        } else {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, once the new text's
                                // height is known and the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio230934.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem mediaItem = this.trackInfoItem;
                if (mediaItem != null) {
                    // Live streams get stream statistics, except a uri equal to lastBadHtml, which
                    // opens with empty statistics at once.
                    if (mediaItem.type.isLiveStream()) {
                        if (this.isNewBadHtml(mediaItem.uri)) {
                            this.trackInfoItem = mediaItem;
                            ShoutcastInfoTask.Listener statsListener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public final void onStatsLoaded(StreamStats stats) {
                                    Radio230934.this.showTrackInfo(mediaItem, stats);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(statsListener);
                            this.currentTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{mediaItem.uri});
                        } else {
                            this.showTrackInfo(mediaItem, StreamStats.empty());
                        }
                    } else {
                        this.trackInfoItem = mediaItem;
                        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                                // Callback of the metadata lookup. It clears the lookup fields and
                                // posts the dialog swap to the main thread. A missing title falls
                                // back to the item's own title, and the statistics section is
                                // emptied because the item is not a stream.
                                Radio230934.this.currentTask = null;
                                Radio230934.this.trackInfoItem = null;
                                if (Radio230934.this.handler != null) {
                                    Radio230934.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio230934.this.removeDialog(3);
                                            Radio230934.this.trackInfoTitle = title != null && title.length() > 0 ? title : mediaItem.title;
                                            Radio230934.this.trackInfoAlbum = album;
                                            Radio230934.this.trackInfoArtist = artist;
                                            Radio230934.this.trackInfoYear = year;
                                            Radio230934.this.trackInfoShoutcast = "";
                                            Radio230934.this.trackInfoDescription = mediaItem.description;
                                            Radio230934.this.trackInfoScrollY = 0;
                                            Radio230934.this.showingTrackInfo = true;
                                            Radio230934.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (mediaItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            this.currentTask = assetTask;

                            try {
                                String trackPath = mediaItem.uri;
                                // A dialog restored before the playlist has loaded uses the
                                // folder every playlist of this screen is built with.
                                String folder = this.playlist != null ? this.playlist.folder : "Radio230934/radio_playlist_3";
                                // Example: folder "Radio230934/radio_playlist_3" and uri "a.mp3"
                                // give "Radio230934/radio_playlist_3/a.mp3". A null or empty
                                // folder leaves the uri alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackPath : trackPath;
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.currentTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio230934.this.showTrackInfo(mediaItem, StreamStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are not assets are read from their uri by RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                            this.currentTask = remoteTask;
                            remoteTask.execute(new String[]{mediaItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio230934.this.removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults means the request was interrupted.
     * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4, as in
     * ensureStoragePermissionAndSet.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int itemIndex;
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = this.pendingItemIndex;
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = this.pendingItemIndex;
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = this.pendingItemIndex;
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clears the pending request on every result, including denials, empty results and codes
        // passed to super.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed when returning from the background. An EXPANDED
     * status re-expands from resources, SAVED reloads the file with a one day maxAge, and any
     * other status does nothing. The ad banner is reset at the same time.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBanner.reset();
            PlaylistStatus expanderStatus = Radio230934_PlaylistManager.readStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (expanderStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back, key for key. The scroll offset is read from the
     * live view only while the info dialog is shown; otherwise no offset is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only during a lookup, so on restore a null value tells onCreate that none was
        // running.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Connects to both services and registers the four local receivers. The audio service is bound
     * with a START action intent and BIND_AUTO_CREATE, so it is created if needed. Each receiver
     * is registered only while its field is null, and onStop sets the fields back to null, so
     * every start-stop cycle registers each receiver exactly once. The final refresh uses any
     * service reference kept from before the stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // A bind that was requested but has not yet connected must not be issued a second time.
        if (!this.audioServiceBound && !this.audioServiceBindRequested) {
            this.audioServiceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev385961.app781303.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev385961.app781303.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            // The bind result is stored directly, so a failure leaves the flag false and the next
            // start tries again.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app781303.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev385961.app781303.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev385961.app781303.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev385961.app781303.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev385961.app781303.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
                // process arrive here.
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app781303.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev385961.app781303.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app781303.AudioCache.broadcast.STATUS_CHANGE");
            // Every AudioCache broadcast action is listed, and AudioCacheServiceReceiver redraws
            // the list for each one.
            for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "CANCELLED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev385961.app781303.AudioCache.broadcast." + action);
            }
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        this.updateNowPlayingUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync and unbinds both services. It then unregisters the receivers, drops the
     * cached title and seek bar views, and stops the refresh animation. The audioService reference
     * itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio230934_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioServiceBound || this.audioServiceBindRequested) {
            // A bind that is only requested is unbound too, which also drops a connection that is
            // still pending.
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Cleared so that updateNowPlayingUi sets the title again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * Receives the colours sampled for the toolbar. A swatch of -1 leaves the controls' background
     * unchanged. The body text colour always goes through applyToolbarTheme, where -1 again means
     * the colour is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(bodyTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base activity. It must hold the views onCreate looks up,
        // including the recycler, which onCreate uses without a null check.
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev385961.app781303.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev385961.app781303.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the new playlist with
     * repeat OFF and the stored shuffle mode, sync it with the service and redraw the list. LOADED
     * also saves it back and refreshes the controls, while EXPANDED ends the refresh animation.
     * NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status ends the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced. The service is pushed directly only if
                // it exists and either holds no playlist or one that isSameAs the old playlist,
                // meaning it was idle or already on this screen's list.
                if (Radio230934.this.audioService == null
                        || Radio230934.this.audioService.getPlaylist() != null && !Radio230934.this.audioService.getPlaylist().isSameAs(Radio230934.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode defaultRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffle = Radio230934.this.getPlaylistMode();
                // The manager's result comes back through the same static slot that is used to
                // pass requests to it.
                Playlist newPlaylist = Radio230934_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio230934.this.playlist = newPlaylist;
                    Radio230934.this.playlist.repeatMode = defaultRepeat;
                    Radio230934.this.playlist.shuffleMode = defaultShuffle;
                    Radio230934.this.syncServicePlaylist(Radio230934.this.playlist);
                    Radio230934.this.refreshList();
                    // Saving right after loading writes the file again with the modes just
                    // applied.
                    Radio230934.this.savePlaylist();
                    if (updateService) {
                        Radio230934.this.audioService.setPlaylist(Radio230934.this.playlist);
                        Radio230934.this.audioService.playerType = 3;
                    }
                    Radio230934.this.updateNowPlayingUi();
                    // A service paused on this playlist starts the time blinking, just as a Paused
                    // broadcast would.
                    if (Radio230934.this.audioService != null && Radio230934.this.isPlayingThisPlaylist()
                            && Radio230934.this.audioService.getState() == AudioService.State.Paused) {
                        Radio230934.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy came back, so the playlist is rebuilt from resources.
                Radio230934.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio230934.this.audioService == null
                        || Radio230934.this.audioService.getPlaylist() != null && !Radio230934.this.audioService.getPlaylist().isSameAs(Radio230934.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode defaultRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffle = Radio230934.this.getPlaylistMode();
                Playlist newPlaylist = Radio230934_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio230934.this.playlist = newPlaylist;
                    Radio230934.this.playlist.repeatMode = defaultRepeat;
                    Radio230934.this.playlist.shuffleMode = defaultShuffle;
                    Radio230934.this.syncServicePlaylist(Radio230934.this.playlist);
                    Radio230934.this.refreshList();
                    if (updateService) {
                        Radio230934.this.audioService.setPlaylist(Radio230934.this.playlist);
                        Radio230934.this.audioService.playerType = 3;
                    }
                }
                // Runs even when the manager produced no playlist, so the animation stops in
                // either case.
                Radio230934.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra must name a
            // PlaylistStatus constant, because valueOf throws on any other name.
            if (!"com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev385961.app781303.Radio230934.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev385961.app781303.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio230934.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Redraws the list on every AudioCache broadcast, since each may change a row's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = Radio230934.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls and the list, but only while the
     * service plays this playlist. Broadcasts about other playlists are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio230934.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev385961.app781303.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.STATE");
                intent.getIntExtra("com.mivorio.dev385961.app781303.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant; a null or unknown name
                // makes valueOf throw.
                switch(AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        // On Preparing, the new title and the pause button are shown, any blinking
                        // stops and progress resets to 0:00.
                        if (audioService != null) {
                            Radio230934.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio230934.this.updatePlayPauseButtons(true);
                        Radio230934.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio230934.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Radio230934.this.resetProgress();
                        Radio230934.this.updatePlayPauseButtons(false);
                        Radio230934.this.stopBlinking();
                        // A stopped track's title is cleared unless the no_track placeholder is
                        // showing.
                        if (statusText != null && !statusText.equals(Radio230934.this.getString(R.string.no_track))) {
                            Radio230934.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through updateNowPlayingUi so that the once-a-second
                        // progress loop starts.
                        Radio230934.this.updateNowPlayingUi();
                        Radio230934.this.updatePlayPauseButtons(true);
                        Radio230934.this.stopBlinking();
                        break;
                    case Paused:
                        Radio230934.this.updatePlayPauseButtons(false);
                        Radio230934.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, because the rows show each track's playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev385961.app781303.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and the time text straight to the broadcast position; a missing
                // extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev385961.app781303.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Radio230934.this.setCurrentTime(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev385961.app781303.extra.SEEK_POSITION", 0);
                    Radio230934.this.setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev385961.app781303.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A text that arrives while the
                // service is stopped and a real title is showing is replaced by an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(Radio230934.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio230934.this.getString(R.string.no_track);
                }

                Radio230934.this.setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev385961.app781303.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev385961.app781303.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the service's message, and a broadcast without
                // a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev385961.app781303.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio230934.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

}
