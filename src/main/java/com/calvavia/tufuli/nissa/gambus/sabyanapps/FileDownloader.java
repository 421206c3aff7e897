/*
 * Takes download requests as start intents and runs them one after another on a single worker
 * thread. Each one is fetched into a ".part" file beside its target and renamed when complete. A
 * cancel request only marks the URI in the cancelled set, which the worker checks between chunks,
 * so the main thread and the worker share that set. Every outcome goes out as a local broadcast
 * echoing the request's URI, path and cache file name, so receivers can match it to their request.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP into the audio cache, one at a time on a worker thread, reporting
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. An intent without an action is a download;
 * the CANCEL action cancels the download of its FROM_URI.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.calvavia.tufuli.nissa.gambus.sabyanapps.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * This is a concurrent set because onStartCommand writes it on the main thread while the
     * worker reads and clears it.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // The flag stays until the worker sees it between chunks or until a new request for
            // the same URI clears it.
            cancelled.add(uri);
        } else {
            // Clearing first keeps an earlier cancel from stopping this new request.
            cancelled.remove(uri);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            });
        }
        // The service is not restarted after being killed, so requests still queued are then lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download and drops queued ones, with no broadcast for them.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Data goes to this side file, so the target is only written by the final rename.
        File part = new File(target.getPath() + ".part");
        // An existing target without OVERWRITE is reported DOWNLOADED at once, with no network
        // access.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            downloaded(request);
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 becomes an ERROR broadcast through the catch
                    // below.
                    throw new IOException(getString(R.string.download_failed, uri, connection.getResponseCode()));
                }
                // Parameters are cut off, so "audio/mpeg; charset=x" is checked as "audio/mpeg"; a
                // missing header gives an empty type.
                String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type)) {
                    throw new IOException(getString(R.string.download_unacceptable_type, uri, type));
                }
                send(request, BROADCAST + "DOWNLOADING");
                // getContentLengthLong gives -1 when the length is unknown, so TOTAL_BYTES may be
                // -1.
                long total = connection.getContentLengthLong();
                long done = 0;
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, and each pass handles up to 8192
                    // bytes.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Cancellation is seen only when another chunk arrives, and remove both
                        // tests the flag and clears it.
                        if (cancelled.remove(uri)) {
                            out.close();
                            part.delete();
                            send(request, BROADCAST + "CANCELLED");
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // One PROGRESS broadcast goes out per chunk with running and total byte
                        // counts; three full chunks give PROGRESS_BYTES 8192, 16384, 24576.
                        Intent progress = message(request, BROADCAST + "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // The rename happens after the connection is closed, and a failed rename reports
            // status 0 in the message.
            if (!part.renameTo(target)) {
                throw new IOException(getString(R.string.download_failed, uri, 0));
            }
            downloaded(request);
        } catch (IOException e) {
            // Any partial data is dropped, and the exception message goes out as ERROR_MESSAGE.
            part.delete();
            Intent error = message(request, BROADCAST + "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    private void downloaded(Intent request) {
        Intent intent = message(request, BROADCAST + "DOWNLOADED");
        // AUTOPLAY defaults to false, and the autoplay PendingIntent is passed on only when the
        // request had one.
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplay = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplay != null) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void send(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(message(request, action));
    }

    /** A broadcast about the request's download, echoing its URI, path and cache file. */
    private static Intent message(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" }) {
            intent.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
        }
        return intent;
    }
}
