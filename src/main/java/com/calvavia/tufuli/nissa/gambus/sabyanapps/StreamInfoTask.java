/*
 * Opens the URL off the main thread, hands the response stream to AssetInfoTask.readTag, and on
 * the main thread passes the tags or the error text to the listener through AssetInfoTask.deliver.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v2 tags at the start of a remote audio file over HTTP.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;
    private String error;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                // The stream is closed and the connection dropped as soon as readTag returns, so
                // the connection does not outlive the tag reading.
                return AssetInfoTask.readTag(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Keeps the exception text for onPostExecute, which hands it to deliver along with the
            // null result.
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        AssetInfoTask.deliver(listener, error, info);
    }
}
