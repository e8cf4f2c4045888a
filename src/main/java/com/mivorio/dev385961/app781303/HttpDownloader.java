/*
 * Wraps HttpURLConnection for a download in steps. openConnection sends the GET and rejects error
 * statuses, hasContentType can then check the response type, and download streams the body to a
 * file. The connection that openConnection returns is the one download takes, and download always
 * disconnects it; a caller that does not download keeps the job of disconnecting it. A
 * ProgressCallback sets the buffer size, learns the announced length, and can stop the copy after
 * any chunk.
 */
package com.mivorio.dev385961.app781303;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL over HTTP into a file, reporting progress as it goes. */
public final class HttpDownloader
{
    public interface ProgressCallback
    {
        /** The number of bytes read between two onProgress calls. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long totalBytesRead);

        /** The length the server announced, -1 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {}

    /**
     * Opens a GET connection and reads the response headers. An HTTP error status throws an
     * IOException naming it. A null acceptHeader or userAgent leaves that header out.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null)
        {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null)
        {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request and reads the headers, so the timeouts and headers
        // must be set before this call. Connection and timeout failures surface here as an
        // IOException.
        int code = connection.getResponseCode();
        // Any code below 400 is returned to the caller as success.
        if (code >= 400)
        {
            // Disconnects before throwing, because the caller never receives this connection and
            // so cannot close it.
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /** True when the response's MIME type (parameters left out) is one of mimeTypes. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes)
    {
        String contentType = connection.getContentType();
        if (contentType == null)
        {
            return false;
        }
        // Parameters are dropped before the comparison: "audio/mpeg; charset=x" becomes
        // "audio/mpeg", which is then matched against each entry ignoring case.
        String mimeType = contentType.split(";")[0].trim();
        for (String type : mimeTypes)
        {
            if (type.equalsIgnoreCase(mimeType))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body into file, calling onProgress each time a buffer has been filled
     * and at the end. A download that is stopped or fails leaves no file behind.
     */
    public static void download(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException
    {
        boolean complete = false;
        // getContentLength returns -1 when the server sends no length or the length does not fit
        // in an int, and the callback receives it unchanged.
        callback.setTotalBytes(connection.getContentLength());
        // The buffer size sets how often progress is reported: once for every full buffer.
        byte[] buffer = new byte[callback.getBufferSize()];
        long total = 0;
        // Opening the output stream creates or truncates file before any byte arrives.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
        {
            int count;
            do
            {
                count = 0;
                int read;
                // Fills the whole buffer before writing, because one read may return fewer bytes
                // than asked for. The loop stops early only at end of stream.
                while ((count < buffer.length) && ((read = in.read(buffer, count, buffer.length - count)) != -1))
                {
                    count += read;
                }
                out.write(buffer, 0, count);
                total += count;
                // Called after every chunk, including a last chunk that may hold zero bytes. For
                // example, 10000 bytes with a 4096-byte buffer report 4096, 8192 and then 10000. A
                // true result returns at once with complete still false, so the finally block
                // deletes the partial file.
                if (callback.onProgress(total))
                {
                    return;
                }
            }
            while (count == buffer.length);
            // Reached only when the copy runs to the end; any exception or early return leaves
            // complete false.
            complete = true;
        }
        finally
        {
            connection.disconnect();
            if (!complete)
            {
                file.delete();
            }
        }
    }
}
