/*
 * Describes one playlist track by uri, texts, type and optional tags, and carries it between
 * components as a Parcelable. isSame decides whether two items name the same track: same type and
 * same uri once trimmed, stripped of trailing slashes and compared without case. equals instead
 * compares all seven fields, and hashCode uses only the uri, which keeps it consistent with
 * equals. The predicates isAsset, isRemote and isDownloadable tell the player and the cache how to
 * open a track and whether it can be saved.
 */
package com.mivorio.dev385961.app781303;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a {@link Playlist}: an asset, a remote audio file or a live stream, with its texts. */
public class AudioItem implements Parcelable
{
    /** The kinds of track; the track type arrays name these constants. */
    public enum Type
    {
        /** A file in the app's assets, opened at the playlist's folder + "/" + uri. */
        ASSET,
        /** An audio file on a server (uri is its URL): played while it loads, and downloadable. */
        REMOTE_FILE,
        /** A live stream (uri is its URL): it has no end and cannot be downloaded. */
        LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    /** Sets the fields a track array entry gives. */
    public static class Builder
    {
        public String uri;
        public String title;
        public String description;
        public Type type;

        /**
         * A built item has no artist, album or composer; those come only through the constructor
         * or a parcel.
         */
        public AudioItem build()
        {
            return new AudioItem(uri, title, description, type, null, null, null);
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them: uri, title, description, type name,
     * artist, album and composer. Changing one order means changing the other. A null type travels
     * as a null string.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            // Java evaluates arguments left to right, so the three readString calls here read
            // artist, album and composer in that order.
            return new AudioItem(uri, title, description, type == null ? null : Type.valueOf(type),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String artist;
    public final String album;
    public final String composer;

    AudioItem(String uri, String title, String description, Type type, String artist, String album, String composer)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.composer = composer;
    }

    /** The shared item with no uri: stands for "no track". */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** True when both are null or name the same track: same type, same uri by normalizeUri, ignoring case. */
    public static boolean isSame(AudioItem a, AudioItem b)
    {
        // Two null items, or the same object with a null uri, match. Otherwise an item with a null
        // uri matches only itself.
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return a == b;
        }
        return a.type == b.type && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** The uri without surrounding blanks and trailing slashes: " http://host/a/ " gives "http://host/a". */
    public static String normalizeUri(String uri)
    {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /** Where an asset track lies in the assets: folder + "/" + uri, the uri alone when there is no folder. */
    public String getAssetPath(String folder)
    {
        // Folder "music" with uri "a.mp3" gives "music/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    /** True for a track played from a server (an http or https uri). */
    public boolean isRemote()
    {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** True for a remote file, which can be saved for offline use; a live stream cannot. */
    public boolean isDownloadable()
    {
        // Both conditions must hold: an ASSET or LIVE_STREAM item is never downloadable, even with
        // an http uri.
        return type == Type.REMOTE_FILE && isRemote();
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title)
                && ObjectUtil.equal(description, other.description) && type == other.type
                && ObjectUtil.equal(artist, other.artist) && ObjectUtil.equal(album, other.album)
                && ObjectUtil.equal(composer, other.composer);
    }

    @Override
    public int hashCode()
    {
        // Equal items have equal uris, so hashing only the uri agrees with equals. Items that
        // match by isSame may still hash differently when their uris differ in case or slashes.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(composer);
    }
}
