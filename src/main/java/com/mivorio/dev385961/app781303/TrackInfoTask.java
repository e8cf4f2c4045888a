/*
 * Reads a media file's title, album, artist and year on a background thread and passes them to a
 * listener on the main thread. A TagReader subclass only says how to point the
 * MediaMetadataRetriever at its source. doInBackground then reads the four keys in a fixed order,
 * and onPostExecute hands them on in that same order. Any RuntimeException while reading yields
 * four nulls rather than a failed task.
 */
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

    /** Reads title, album, artist and year of the file that setSource gives the retriever. */
    abstract static class TagReader<Params> extends TrackInfoTask<Params, String[]>
    {
        private final Listener listener;

        TagReader(Listener listener)
        {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, Params source);

        @Override
        protected String[] doInBackground(Params... sources)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first argument of execute is read; any further ones are ignored.
                setSource(retriever, sources[0]);
                return new String[] {
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (RuntimeException e) {
                // Returns four nulls so that onPostExecute can index tags[0] to tags[3] without a
                // check, and the listener hears null for every tag.
                return new String[4];
            } finally {
                try {
                    // Runs in finally, so the retriever is freed on both the success and the
                    // failure path. A failing release is swallowed so it cannot replace the array
                    // being returned.
                    retriever.release();
                } catch (Exception e) {
                    // Nothing is left to free.
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags)
        {
            // With no listener the tags are read and then dropped.
            if (listener != null) listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
