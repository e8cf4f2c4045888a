/*
 * Fills the one step TagReader leaves open, pointing the retriever at the URL with no extra
 * request headers.
 */
package com.mivorio.dev385961.app781303;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track on a web server, from its URL. */
public class RemoteInfoTask extends TrackInfoTask.TagReader<String>
{
    public RemoteInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url)
    {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
