/*
 * Fetches a stream server's statistics page off the main thread, strips its markup and splits the
 * remaining text into the seven fields of an ItemResult. doInBackground stores the URL and an
 * error code in fields that onPostExecute reads later on the main thread, so both steps must run
 * in that order on the same task instance, as AsyncTask arranges. Any failure, in fetching or in
 * parsing, ends with an empty result followed by onError.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from its server's /7.html page: "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title" in the page's body.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ItemResult> {

    /** The page could not be fetched. */
    static final int ERROR_NO_PAGE = -1;
    /** The page was fetched but does not hold the statistics. */
    static final int ERROR_BAD_PAGE = -3;

    private final Callbacks.CallbackListener listener;
    private String url;
    /**
     * Stays 0 on success; it is set to ERROR_NO_PAGE or ERROR_BAD_PAGE only on the failure paths.
     */
    private int errorCode;

    public ShoutcastInfoTask(Callbacks.CallbackListener listener) {
        this.listener = listener;
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Ten-second limits on connecting and on each read keep a silent server from holding
            // the task indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to one char, so decoding cannot fail on anything the
                // server sends.
                page = out.toString(StandardCharsets.ISO_8859_1.name());
            } finally {
                // Runs even when reading throws, so the connection is released on every path.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any network error, including a malformed URL, ends the task with no page.
            errorCode = ERROR_NO_PAGE;
            return null;
        }
        ItemResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_BAD_PAGE;
        }
        return result;
    }

    static ItemResult parse(String page) {
        // Removes every tag, so "<body>12,1,40,100,9,128,Song</body>" becomes
        // "12,1,40,100,9,128,Song".
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title in the last field:
        // "3,1,5,50,4,128,Artist, Title" gives the title "Artist, Title", while a body with fewer
        // than six commas gives no result.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // A non-numeric value in any of the first six fields rejects the whole page rather than
        // giving a partial result.
        try {
            ItemResult result = new ItemResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A failure gives the empty result, so the caller's progress always ends, and then the error,
     * so a caller that remembers the failed URL keeps it.
     */
    @Override
    protected void onPostExecute(ItemResult result) {
        listener.onResult(result != null ? result : ItemResult.empty());
        if (result == null) {
            listener.onError(url, errorCode);
        }
    }
}
