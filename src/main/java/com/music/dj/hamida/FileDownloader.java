/*
 * A started service that runs each download request on a thread of its own, kept in a map by
 * source URI; a CANCEL request for a URI stops the matching thread. Each thread broadcasts
 * DOWNLOADING, fetches the URI into the target path, then broadcasts DOWNLOADED, CANCELLED or
 * ERROR. Ended downloads are removed through a Handler on the main thread, so the map is only
 * touched there, and the service stops itself once none is left.
 */
package com.music.dj.hamida;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Downloads files over HTTP off the main thread and broadcasts the outcome of each
public class FileDownloader extends Service {

    // running downloads by URI
    private final Map<String, Download> downloads = new HashMap<String, Download>();
    /**
     * Created with the service on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    // One download, run on a thread of its own
    private class Download extends Thread {

        final String fromUri, toPath, acceptHeader;
        final boolean autoplay;
        final ArrayList<String> unacceptableMimeTypes;
        /**
         * Written by cancel on the main thread and read by the download thread, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * Set by fetch on the download thread so that cancel, on the main thread, can disconnect
         * it; null until fetch starts.
         */
        volatile HttpURLConnection connection;

        Download(Intent intent) {
            fromUri = intent.getStringExtra("com.music.dj.hamida.extra.FROM_URI");
            toPath = intent.getStringExtra("com.music.dj.hamida.extra.TO_PATH");
            acceptHeader = intent.getStringExtra("com.music.dj.hamida.extra.ACCEPT_HEADER");
            autoplay = intent.getBooleanExtra("com.music.dj.hamida.extra.AUTOPLAY", false);
            unacceptableMimeTypes = intent.getStringArrayListExtra("com.music.dj.hamida.extra.UNACCEPTABLE_MIME_TYPES");
        }

        // Stop the download: the copy ends at its next read, or sooner where disconnect breaks the read
        void cancel() {
            // The flag is set before disconnecting, so the IOException the disconnect causes in
            // the read is reported as a cancel, not an error.
            cancelled = true;
            final HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        @Override
        public void run() {
            final Intent downloadingIntent = newBroadcast("com.music.dj.hamida.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.putExtra("com.music.dj.hamida.extra.TO_PATH", toPath);
            sendBroadcast(downloadingIntent);
            Intent resultIntent;
            try {
                fetch();
                resultIntent = newBroadcast("com.music.dj.hamida.FileDownloader.broadcast.DOWNLOADED");
                resultIntent.putExtra("com.music.dj.hamida.extra.TO_PATH", toPath);
                resultIntent.putExtra("com.music.dj.hamida.extra.AUTOPLAY", autoplay);
            } catch (Exception e) {
                // no partial or unwanted file is left behind
                new File(toPath).delete();
                // The flag tells a cancel from a failure, even when the cancel surfaced as a
                // broken read.
                if (cancelled) {
                    resultIntent = newBroadcast("com.music.dj.hamida.FileDownloader.broadcast.CANCELLED");
                } else {
                    resultIntent = newBroadcast("com.music.dj.hamida.FileDownloader.broadcast.ERROR");
                    // For a 404, for example, the message is the URI followed by ": HTTP 404" and
                    // the server's reason text.
                    resultIntent.putExtra("com.music.dj.hamida.extra.ERROR_MESSAGE", fromUri + ": " + e.getMessage());
                }
            }
            sendBroadcast(resultIntent);
            // Posted rather than called here, since the downloads map belongs to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finished(Download.this);
                }
            });
        }

        // Build a broadcast about this URI as AudioCacheService builds its own
        private Intent newBroadcast(String action) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.music.dj.hamida.extra.FROM_URI", fromUri);
            return broadcastIntent;
        }

        // Fetch the URI into toPath, written afresh
        private void fetch() throws IOException {
            // Stored in the field at once so a cancel during connect or read can disconnect it.
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", acceptHeader);
                final int responseCode = connection.getResponseCode();
                // Integer division keeps only the class of the code: 200 and 206 give 2 and pass,
                // while 404 gives 4 and throws.
                if (responseCode / 100 != 2) {
                    throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
                }
                // the MIME type without parameters such as the charset
                final String contentType = connection.getContentType();
                // For example, "text/html; charset=utf-8" becomes "text/html"; an absent
                // Content-Type becomes the empty string, which is checked like any other type.
                final String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("unacceptable MIME type " + mimeType);
                }
                final InputStream in = connection.getInputStream();
                // Truncates any file already at toPath.
                final OutputStream out = new FileOutputStream(toPath);
                try {
                    final byte[] buffer = new byte[8192];
                    // Stops at end of stream, where read returns -1, or when the cancel flag is
                    // seen; a read of 0 bytes writes nothing.
                    for (int count = in.read(buffer); count >= 0 && !cancelled; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A loop stopped by the flag ends without an exception, so one is thrown here to
                // send run down the cancel path, which deletes the partial file.
                if (cancelled) {
                    throw new IOException("cancelled");
                }
            } finally {
                // Runs on every path, including when the status or type check threw.
                connection.disconnect();
            }
        }
    }

    // Forget a download that has ended, and stop once none is left
    private void finished(Download download) {
        // A newer request for the same URI may have replaced this entry, so only the finished
        // download's own entry is removed.
        if (downloads.get(download.fromUri) == download) {
            downloads.remove(download.fromUri);
        }
        if (downloads.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra("com.music.dj.hamida.extra.FROM_URI");
        if ("com.music.dj.hamida.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel for a URI with no running download changes nothing; if nothing runs at all,
            // the service stops, since this very request may have started it.
            final Download download = downloads.get(fromUri);
            if (download != null) {
                download.cancel();
            } else if (downloads.isEmpty()) {
                stopSelf();
            }
        } else {
            final Download download = new Download(intent);
            downloads.put(fromUri, download);
            download.start();
        }
        // The service is not restarted after the system kills it, and its downloads are not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
