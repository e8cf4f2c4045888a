/*
 * A playlist and its play cursor. The constructor copies a Builder's fields into an unmodifiable
 * item list and checks the starting index. moveToNext and moveToPrevious walk a play order that
 * playOrder builds, either by index or shuffled, and keeps for the length of a round.
 * PlaylistExpander is a Builder that fills its tracks from parallel arrays. PlaylistLoader reads a
 * saved JSON file into its own Builder, which the Playlist(PlaylistLoader, Context) constructor
 * then uses, and it writes a playlist back out with the same keys load reads. The Builder status
 * and the loader state can be set to cancelled from another thread while work runs.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a cursor (the current index, -1 for none) and the
 * shuffle and repeat modes that move it. A {@link Builder} makes one; a {@link PlaylistExpander}
 * makes one from the four parallel track arrays (files, titles, descriptions, types); a
 * {@link PlaylistLoader} saves one to a JSON file in the files dir and loads it back.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /** Why the cursor moves on: the listener skipped, or the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by all playlists and created on first use by ensureInitialized, under the class lock.
     */
    private static Random random;

    public final String id;
    public final String title;
    public final String description;
    public final String imageUrl;
    public final String author;
    public final String category;
    public final String link;
    /** Where the tracks come from: the assets folder of the asset tracks. */
    public final String source;
    /** The assets folder an asset track is opened in, as folder + "/" + uri: the source. */
    public final String folder;
    public final UpdateMode updateMode;
    /** When the tracks were put together, in milliseconds: the manager's age limit counts from it. */
    public final long timestamp;
    /**
     * An unmodifiable copy, so later changes to the builder's list never reach the playlist.
     */
    public final List<AudioItem> items;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Mutable, and written by save and restored by load together with the tracks.
     */
    public AudioService.State playerState;
    /**
     * Always -1 or a valid index into items. setCurrentIndex keeps this rule, and the moves only
     * take values from a play order.
     */
    private int currentIndex;
    /** The shuffled order of the current round of tracks, made when first needed. */
    private List<Integer> shuffleOrder;

    public Playlist(PlaylistLoader loader, Context context)
    {
        // Builds from the builder as load left it. A loader that never loaded gives a playlist
        // with a null id and no tracks.
        this(loader.builder);
    }

    private Playlist(Builder builder)
    {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        imageUrl = builder.imageUrl;
        author = builder.author;
        category = builder.category;
        link = builder.link;
        source = builder.source;
        folder = builder.source;
        updateMode = builder.updateMode;
        timestamp = builder.timestamp;
        // A null list from the builder, as left by an expander given arrays of unequal lengths,
        // produces an empty playlist.
        items = Collections.unmodifiableList(builder.items == null ? new ArrayList<AudioItem>()
                : new ArrayList<AudioItem>(builder.items));
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        playerState = builder.playerState;
        // Must come after the items are set, because the check uses items.size(). A saved index
        // past the end, such as 7 for a 5-track list, becomes -1.
        setCurrentIndex(builder.currentIndex);
    }

    /** Makes the shared random source that shuffles the tracks. */
    static synchronized void ensureInitialized()
    {
        // Runs under the class lock, so two threads shuffling at the same time create one Random,
        // not two.
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the screens get their playlist from the track arrays through the manager. */
    static boolean isExpandable(Context context)
    {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** True when other is the same playlist (the same id), whatever its tracks and cursor. */
    public boolean isSameAs(Playlist other)
    {
        return other != null && ObjectUtil.equal(id, other.id);
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** Moves the cursor to index; an index with no item clears it (-1). */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, even while the cursor is cleared.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Moves the cursor to the next track in the play order (by index, or shuffled); without a
     * current track, to the first. A track that ends under ONE_TRACK stays current. Past the last
     * track the order starts again unless repeat is OFF: then the cursor stays and this returns
     * false.
     */
    public boolean moveToNext(AdvanceReason reason)
    {
        // An empty list has nothing to move to, so this returns false and leaves the cursor alone.
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK only a track that played to its end repeats; a MANUAL skip falls through
        // and moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Within a round the kept shuffle is reused, so next and previous walk the same order.
        List<Integer> order = playOrder(false);
        // With no current track, indexOf gives -1 and position 0 picks the first entry. For order
        // [2,0,1] with current 0, the next track is 1.
        int position = order.indexOf(currentIndex) + 1;
        // Past the end, OFF stops here. ALL_TRACKS, and ONE_TRACK on a manual skip, start a new
        // round at its first entry: with 3 tracks in sequence and current 2, the next track is 0.
        if (position == order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            order = playOrder(true);
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves the cursor back in the play order; before the first track, to the last unless repeat is OFF. */
    public void moveToPrevious()
    {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = playOrder(false);
        // With no current track, indexOf gives -1 and position becomes -2, so the wrap rule below
        // applies.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Under OFF the first entry is kept, so previous at the start of the order stays on
            // the same track. Otherwise it wraps to the last entry of the current order without
            // starting a new round.
            position = repeatMode == RepeatMode.OFF ? 0 : order.size() - 1;
        }
        currentIndex = order.get(position);
    }

    /**
     * The order the tracks play in: by index, or under SHUFFLE a random one kept for the round. A
     * new order starts with the current track; the order of a new round ends with it, so it does
     * not play twice in a row.
     */
    private List<Integer> playOrder(boolean newRound)
    {
        boolean shuffle = shuffleMode == ShuffleMode.SHUFFLE;
        // Returns the kept shuffle unless a new round is asked for or none has been made yet.
        if (shuffle && !newRound && shuffleOrder != null && shuffleOrder.size() == items.size()) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<Integer>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (!shuffle) {
            // Dropping the kept order means that switching back to SHUFFLE later starts a fresh
            // order.
            shuffleOrder = null;
            return order;
        }
        ensureInitialized();
        Collections.shuffle(order, random);
        // For example, a shuffle of [1,3,0,2] with current track 3 becomes [3,1,0,2] for a first
        // order, or [1,2,0,3] for a new round. A list with one track keeps [0].
        int at = order.indexOf(currentIndex);
        if (at != -1) {
            Collections.swap(order, at, newRound ? order.size() - 1 : 0);
        }
        shuffleOrder = order;
        return order;
    }

    /** Puts a playlist together field by field; {@link #build()} makes it. */
    public static class Builder
    {
        public enum Status { RUNNING, CANCELLED, DONE }

        public String id;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public String link;
        public String source;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;
        /**
         * Volatile because cancel can run on a different thread from the one building. cancel and
         * the DONE step in addTracks both lock the builder, so neither overwrites the other.
         */
        public volatile Status status = Status.RUNNING;
        AudioService.State playerState = AudioService.State.Stopped;
        /**
         * Package-visible so the loader can set it. Its value still passes through setCurrentIndex
         * when the playlist is built.
         */
        int currentIndex = -1;

        public Builder(Context context)
        {
        }

        public Playlist build()
        {
            // Each call makes a new Playlist with its own copy of the items.
            return new Playlist(this);
        }

        /** Stops a build that is not done yet. */
        public synchronized void cancel()
        {
            // A DONE build stays DONE, so a late cancel cannot mark finished work as cancelled.
            if (status != Status.DONE) {
                status = Status.CANCELLED;
            }
        }

        public boolean isCancelled()
        {
            return status == Status.CANCELLED;
        }
    }

    /** Builds a playlist from the four parallel track arrays, on the manager's worker thread. */
    public static class PlaylistExpander extends Builder
    {
        public enum ExpanderState { PENDING, RUNNING }

        /**
         * Goes from PENDING to RUNNING when addTracks starts and is never set back.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String title)
        {
            // The Builder constructor does nothing with its argument, so null is accepted.
            super(null);
            this.id = id;
            this.title = title;
        }

        /**
         * One track for each entry of the arrays: the file is its uri, the type the name of an
         * {@link AudioItem.Type} constant. Arrays of different lengths give no tracks. A cancel
         * stops between tracks, and the status stays CANCELLED.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            state = ExpanderState.RUNNING;
            // Cleared first, so a repeated call, or arrays of unequal length, leave none of the
            // earlier tracks behind.
            items = null;
            // With 3 files and 2 titles, items stays null and the built playlist has no tracks.
            if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                items = new ArrayList<AudioItem>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // Checked before each track. A cancelled run returns with the tracks added so
                    // far and without setting a timestamp.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name that matches no constant,
                    // including one that differs only in case, and the exception leaves this
                    // method.
                    item.type = AudioItem.Type.valueOf(trackTypes[i]);
                    items.add(item.build());
                }
            }
            timestamp = System.currentTimeMillis();
            // Takes the same lock as cancel. A cancel that races with the end either lands first
            // and keeps CANCELLED, or comes after DONE and is ignored.
            synchronized (this) {
                if (!isCancelled()) {
                    status = Status.DONE;
                }
            }
            return this;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the files dir, or loads one; the manager sets the state
     * to CANCELLED from another thread to stop a load.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, CANCELLED, ERROR }

        /**
         * Volatile because the manager writes CANCELLED from another thread while load reads it in
         * its loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The timestamp of the loaded playlist. */
        public long timestamp;
        /**
         * Null for a loader made for loading; only save reads it.
         */
        private final Playlist playlist;
        /** What load read, for the Playlist(PlaylistLoader, Context) constructor. */
        final Builder builder = new Builder(null);

        public PlaylistLoader()
        {
            this(null);
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the playlist saved in fileName. A missing file throws FileNotFoundException; a
         * file that holds no playlist sets the state to ERROR.
         */
        public void load(Context context, String fileName) throws IOException
        {
            // Moves PENDING to RUNNING but keeps a state that is already CANCELLED or ERROR.
            start();
            // Reads the whole file as text before parsing. The FileNotFoundException from
            // openFileInput passes through as the declared IOException.
            String text = read(context.openFileInput(fileName));
            try {
                JSONObject json = new JSONObject(text);
                // Fields are written into the builder one by one, so a parse error part way
                // through leaves the earlier fields set and the later ones at their defaults.
                builder.id = string(json, "id");
                builder.title = string(json, "title");
                builder.description = string(json, "description");
                builder.imageUrl = string(json, "imageUrl");
                builder.author = string(json, "author");
                builder.category = string(json, "category");
                builder.link = string(json, "link");
                builder.source = string(json, "source");
                // getString throws JSONException for a missing key, and valueOf throws
                // IllegalArgumentException for an unknown name; both end in the catch below.
                builder.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.playerState = AudioService.State.valueOf(json.getString("playerState"));
                builder.currentIndex = json.getInt("currentIndex");
                // Also copied to the loader, so the timestamp can be read without building a
                // playlist.
                builder.timestamp = timestamp = json.getLong("timestamp");
                JSONArray items = json.getJSONArray("items");
                builder.items = new ArrayList<AudioItem>(items.length());
                // A cancel stops the item loop early and keeps the tracks read so far in the
                // builder.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    builder.items.add(new AudioItem(string(item, "uri"), string(item, "title"),
                            string(item, "description"), AudioItem.Type.valueOf(item.getString("type")),
                            string(item, "artist"), string(item, "album"), string(item, "composer")));
                }
            } catch (JSONException | IllegalArgumentException e) {
                // A cancelled load keeps CANCELLED even when parsing then fails.
                if (!isCancelled()) {
                    state = LoaderState.ERROR;
                }
            }
        }

        /** Writes the playlist to fileName, replacing what was there. */
        public void save(Context context, String fileName) throws IOException
        {
            // Shares start with load, so the state moves to RUNNING here as well.
            start();
            JSONObject json = new JSONObject();
            try {
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("link", playlist.link);
                json.put("source", playlist.source);
                json.put("updateMode", playlist.updateMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                // The raw cursor, -1 when there is none. On load it goes back through
                // setCurrentIndex, which checks it against the tracks read.
                json.put("currentIndex", playlist.currentIndex);
                json.put("timestamp", playlist.timestamp);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("composer", item.composer));
                }
                json.put("items", items);
            } catch (JSONException e) {
                // Wrapped so that save declares IOException only.
                throw new IOException(e);
            }
            // The JSON is built in full before the file is opened, so a JSON error never truncates
            // the old file. MODE_PRIVATE replaces the earlier contents.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                // Written as UTF-8, the encoding that read decodes.
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        private void start()
        {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        /** The value of name, or null when it is missing (put drops a null value). */
        private static String string(JSONObject json, String name)
        {
            // isNull covers both a missing key and a JSON null. optString turns any other value
            // into its text, so the number 5 becomes "5".
            return json.isNull(name) ? null : json.optString(name);
        }

        private static String read(InputStream in) throws IOException
        {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until end of stream, holding the whole file in memory.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                // Closes the stream even when a read fails.
                in.close();
            }
        }
    }
}
