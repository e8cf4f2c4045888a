package com.mivorio.dev385961.app781303;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track on a web server, from its URL. */
public class RemoteInfoTask extends TrackInfoTask<String, String[]>
{
    private final Listener listener;

    public RemoteInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        deliver(listener, tags);
    }
}
