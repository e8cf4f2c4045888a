/*
 * Deletes one or more files on an AsyncTask worker thread and reports a single combined result to
 * a callback on the main thread.
 */
package com.mivorio.dev385961.app781303;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports on the main thread whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            // The non-short-circuit &= tries every path even after a failure. The result is true
            // only if every delete succeeds: two paths with one of them missing give false. No
            // paths at all give true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleted(deleted);
    }
}
