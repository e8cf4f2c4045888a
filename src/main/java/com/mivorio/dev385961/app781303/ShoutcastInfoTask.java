/*
 * Fetches the stats page in doInBackground, strips any HTML tags, splits the text at commas,
 * parses the first six fields as numbers and hands the result to the listener in onPostExecute.
 * Every failure, from a bad or missing URL, a timeout or a status other than 200 to a short or
 * non-numeric body, ends as the shared StreamStats.empty() rather than an exception.
 */
package com.mivorio.dev385961.app781303;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the stats of a live stream from its Shoutcast server: the 7.html page at the root of the
 * stream's host, whose body is "current listeners,online,peak listeners,max listeners,unique
 * listeners,bitrate,song title". Hands StreamStats.empty() to the listener when the server gives
 * no such page.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, StreamStats>
{
    public interface Listener
    {
        void onStatsLoaded(StreamStats stats);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server gives the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return StreamStats.empty();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // A cancel stops the read early, and a partial page that lacks seven fields yields
                // empty stats.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) page.write(buffer, 0, n);
            }
            // The limit of 7 keeps commas inside the song title: "12,1,30,100,8,128,A, B" gives
            // the title "A, B".
            String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) return StreamStats.empty();
            StreamStats stats = new StreamStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.title = fields[6].trim();
            return stats;
        } catch (Exception e) {
            return StreamStats.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats)
    {
        if (listener != null) listener.onStatsLoaded(stats);
    }
}
