/*
 * Hands an asset track's file descriptor, offset and length to the tag reader's
 * MediaMetadataRetriever, then closes the descriptor.
 */
package com.mivorio.dev385961.app781303;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track shipped in the assets, through its file descriptor, and closes it. */
public class AssetInfoTask extends TrackInfoTask.TagReader<AssetFileDescriptor>
{
    public AssetInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file)
    {
        // The finally closes the descriptor whether setDataSource returns or throws, so every
        // descriptor passed in is closed here and the caller must not use it afterwards.
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
