/*
 * Keeps the audio cache's entries in access order and caps them at a capacity, deleting the file
 * of each cached entry evicted. Every read and write of items happens under the map's lock. Status
 * listeners are called after the lock is released, while the delete listener runs inside it. save
 * and load persist the map with a version number, and a cancel signal can stop either one between
 * entries.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URIs mapped to CacheItems, at most capacity of them. The least recently used
 * entry goes when the map is full, its file deleted. The map is saved to and loaded from a file in
 * the app's files directory; the audio files themselves live in getDirectory(). Worker threads
 * save the map while the service changes it, so every access is synchronized.
 */
public class AudioCacheMap
{
    /**
     * Called during an eviction with the key, the resolved file path and the result of
     * File.delete. It runs while the map's lock is held, because evictions only happen inside puts
     * made by synchronized code.
     */
    public interface DeleteListener
    {
        void onDelete(String key, String path, boolean deleted);
    }

    /** Stands for "no map"; never changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The first int of every saved file; load rejects any other value.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Read once into a local variable and called outside the lock, so a slow listener does not
     * make other threads wait on the map.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap()
    {
        // Takes its capacity from AudioCacheService and has no delete listener.
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // The third argument puts the map in access order: every get or put moves the key to the
        // end, and iteration runs from least to most recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // LinkedHashMap calls this after each insertion. For example, with capacity 3 and
                // keys a, b, c, reading a and then putting d evicts b, because b is now the least
                // recently used.
                if (size() <= capacity)
                {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only an entry that is flagged cached and has a file name has a file to delete.
                // An uncached entry is dropped without touching any file.
                if (item.cached && (item.filename.length() > 0))
                {
                    String path = resolve(item.filename);
                    boolean deleted = new File(path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null)
                    {
                        listener.onDelete(eldest.getKey(), path, deleted);
                    }
                }
                // The eldest entry is removed whether or not its file could be deleted; the
                // listener learns which happened.
                return true;
            }
        };
    }

    /** The folder the audio files are downloaded to. */
    public String getDirectory()
    {
        // getExternalFilesDir returns null when external storage is unavailable; files/Music in
        // internal storage is then used. The folder is not created here.
        Context context = MivorioApplication.getInstance();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return ((dir != null) ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC)).getAbsolutePath();
    }

    /** A new file path in getDirectory() for key's audio. */
    public String createPath(String key)
    {
        // The hex hash keeps two URLs that end in the same file name apart. hashCode -1 gives
        // "ffffffff_" followed by the name URLUtil.guessFileName derives from the key.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    private String resolve(String filename)
    {
        // A bare name is joined to the directory as it is now, so stored names follow getDirectory
        // if it switches between external and internal storage.
        return new File(filename).isAbsolute() ? filename : new File(getDirectory(), filename).getAbsolutePath();
    }

    /**
     * Creates the entry when it is missing, and that put may evict the eldest entry. Callers hold
     * the lock, and even a hit counts as a use that moves the key to most recent.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String key)
    {
        // containsKey does not count as a use, so asking here leaves the eviction order unchanged.
        return items.containsKey(key);
    }

    /** The entry for key, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key)
    {
        // A present key yields the stored CacheItem object itself, not a copy like the ones
        // mergeFrom makes.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /** The key the entry for uri is stored under, "" when there is none. */
    public synchronized String getKey(String uri)
    {
        // Keys are the URIs themselves, so a stored uri comes back unchanged.
        return items.containsKey(uri) ? uri : "";
    }

    public synchronized boolean isCached(String key)
    {
        // The get counts as a use, so checking a key also keeps it from being evicted soon.
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The full path of key's file. A name that is no key is taken as a file name in the
     * directory, so an entry's filename resolves too. "" when there is no file.
     */
    public synchronized String getPath(String key)
    {
        // For example, "ab_song.mp3" with no entry resolves to the directory path plus
        // "/ab_song.mp3", while an entry whose filename is "" gives "".
        CacheItem item = items.get(key);
        String filename = (item != null) ? item.filename : key;
        return ((filename == null) || (filename.length() == 0)) ? "" : resolve(filename);
    }

    /** Stores path for key, as a bare name when it lies in the directory. */
    public synchronized void setPath(String key, String path)
    {
        File file = new File(path);
        // The string comparison must match exactly: a file at the directory path plus "/x.mp3" is
        // stored as "x.mp3", and a file anywhere else keeps its full path.
        item(key).filename = getDirectory().equals(file.getParent()) ? file.getName() : path;
    }

    public synchronized void setFlag(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    /** Sets key's progress; a change tells the status listener, so the map counts as changed. */
    public void setProgress(String key, int percent)
    {
        // A status is captured only when the percent actually changes. Setting 40 over 40 notifies
        // no one, while 40 to 41 reports the entry's current status.
        CacheItem.CacheStatus status;
        synchronized (this)
        {
            CacheItem item = item(key);
            status = (item.progress != percent) ? item.status : null;
            item.progress = percent;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if ((status != null) && (listener != null))
        {
            listener.onStatusChanged(key, status);
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status)
    {
        // Index -1 marks a status that is not tied to a playlist position.
        setStatusAt(key, -1, status);
    }

    /** Sets key's status for the playlist position index and tells the status listener of a change. */
    public void setStatusAt(String key, int index, CacheItem.CacheStatus status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = item(key);
            // A change of index alone also counts, so the same status at a new position still
            // notifies the listener.
            changed = (item.status != status) || (item.index != index);
            item.status = status;
            item.index = index;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && (listener != null))
        {
            listener.onStatusChanged(key, status);
        }
    }

    /** Copies other's entries into this map; they replace entries under the same keys. */
    public void mergeFrom(AudioCacheMap other)
    {
        // The copies are taken under other's lock and put under this map's lock, and the two locks
        // are never held together. Two maps merging into each other therefore cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this)
        {
            // putAll inserts one entry at a time, so merged entries past the capacity evict the
            // eldest ones, which may be other merged entries.
            items.putAll(copies);
        }
    }

    /**
     * Writes the map to filename in the files directory, through a temporary file that replaces
     * it only when the whole map is written. A cancel stops the save and leaves the file as it was.
     */
    public synchronized void save(Context context, String filename, CancelableTask task) throws IOException
    {
        // getFileStreamPath puts the file in the app's files directory and throws
        // IllegalArgumentException when filename contains a path separator.
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        // try-with-resources closes the temporary file before it is renamed or deleted below.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp))))
        {
            out.writeInt(FILE_VERSION);
            // The count is written up front. A cancel mid-loop would leave fewer entries than it
            // announces, but that temporary file is deleted, so no kept file disagrees with its
            // count.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                if (task.isCancelled())
                {
                    break;
                }
                CacheItem item = entry.getValue();
                // writeUTF throws on a null string and on one longer than 65535 encoded bytes, so
                // keys and file names must stay within that limit; status must also be non-null
                // for name().
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeInt(item.index);
            }
        }
        // After a cancel, the existing file has not been touched, because only the temporary file
        // was written.
        if (task.isCancelled())
        {
            temp.delete();
        }
        else if (!temp.renameTo(file))
        {
            // A failed rename leaves the temporary file in place and the old file as it was.
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads filename from the files directory into this map. A missing file throws
     * FileNotFoundException; a cancel stops the load where it is.
     */
    public synchronized void load(Context context, String filename, CancelableTask task) throws IOException
    {
        // The FileNotFoundException thrown by FileInputStream is what the loader reports as
        // FILE_NOT_FOUND. A truncated file ends in EOFException.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename)))))
        {
            if (in.readInt() != FILE_VERSION)
            {
                throw new IOException("Unknown cache file version");
            }
            // Entries come back in their saved order, least recently used first, which rebuilds
            // the same recency order. If count exceeds capacity, the earliest entries are evicted
            // and their cached files deleted. A cancel keeps the entries read so far.
            for (int count = in.readInt(); (count > 0) && !task.isCancelled(); --count)
            {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.cached = in.readBoolean();
                // valueOf throws IllegalArgumentException, not IOException, for a status name the
                // enum does not have.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.index = in.readInt();
                items.put(key, item);
            }
        }
    }
}
