package com.mivorio.dev385961.app781303;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that look up what the track info dialog shows, off the main thread. The tag
 * readers (AssetInfoTask, RemoteInfoTask) hand the tags to a Listener on the main thread; a
 * cancelled task calls nobody.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    public interface Listener
    {
        /** Each value is null when the file has no such tag or cannot be read. */
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /** Title, album, artist and year of the source the retriever was given. */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing is left to free.
        }
    }

    static void deliver(Listener listener, String[] tags)
    {
        if (listener != null) listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
