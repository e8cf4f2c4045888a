package com.mivorio.dev385961.app781303;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track shipped in the assets, through its file descriptor, and closes it. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
    private final Listener listener;

    public AssetInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        deliver(listener, tags);
    }
}
