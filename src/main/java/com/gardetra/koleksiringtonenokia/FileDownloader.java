/*
 * An Android service that takes download requests from start intents and runs them one at a time,
 * each as a Download on a single-thread executor. The downloads map, keyed by FROM_URI, is the
 * shared state: onStartCommand adds entries, a finished Download removes its own entry, and
 * stopWhenIdle stops the service only when the map is empty. Every outcome goes out as a broadcast
 * intent, not a callback. The main thread and the worker both touch the map and lastStartId, so
 * they are always read and written under the map's lock.
 */
package com.gardetra.koleksiringtonenokia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on a worker thread. It broadcasts DOWNLOADING
 * once the server's answer is accepted, then DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with
 * ERROR_MESSAGE), each with FROM_URI and TO_PATH. The CANCEL action stops the download of its
 * FROM_URI; a URI with no download is answered with CANCELLED at once.
 */
public class FileDownloader extends Service {

    /**
     * Holds one entry per URI, which lets duplicate requests be dropped and lets CANCEL find the
     * download it targets.
     */
    private final Map<String, Download> downloads = new HashMap<String, Download>();
    private ExecutorService worker;
    /**
     * The newest start id, passed to stopSelf so the system ignores the stop if a later start
     * request has arrived since.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        this.worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this.downloads) {
            // Recorded first, so that any stopWhenIdle caused by this request or by a running
            // download uses the latest id.
            this.lastStartId = startId;
        }
        String fromUri = intent != null ? intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI") : null;
        // An intent that is null or has no FROM_URI gives nothing to do, so the service only stops
        // if nothing else is pending.
        if (fromUri == null || fromUri.length() <= 0) {
            stopWhenIdle();
        } else if ("com.gardetra.koleksiringtonenokia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download;
            synchronized (this.downloads) {
                download = this.downloads.get(fromUri);
            }
            // A known download is only flagged here; its own worker sends CANCELLED and removes it
            // from the map.
            if (download != null) {
                download.cancel();
            } else {
                // This throwaway Download is never run; it exists only to build the CANCELLED
                // reply with the intent's FROM_URI and TO_PATH.
                new Download(intent).broadcast("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.CANCELLED");
                stopWhenIdle();
            }
        } else {
            // A second request for a URI that is still queued or downloading is dropped.
            synchronized (this.downloads) {
                if (!this.downloads.containsKey(fromUri)) {
                    Download download = new Download(intent);
                    this.downloads.put(fromUri, download);
                    this.worker.execute(download);
                }
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service just to redeliver these
        // intents if the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Checks for an empty map under the same lock onStartCommand adds under, so a request added at
     * the same moment keeps the service alive.
     */
    private void stopWhenIdle() {
        synchronized (this.downloads) {
            if (this.downloads.isEmpty()) stopSelf(this.lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this.downloads) {
            // Flags every pending or running download; queued ones still broadcast CANCELLED if
            // the worker reaches them.
            for (Download download : this.downloads.values()) download.cancel();
        }
        // shutdown still runs tasks already submitted, and they see their flag and end quickly.
        this.worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; binding returns no interface.
        return null;
    }

    /** One download; the file is written beside TO_PATH and renamed to it once complete. */
    final class Download implements Runnable {
        private final String fromUri;
        private final String toPath;
        private final String acceptHeader;
        private final ArrayList<String> unacceptableTypes;
        private final boolean overwrite;
        private final boolean autoplay;
        /**
         * Volatile because cancel runs on the main thread while the worker reads the flag.
         */
        private volatile boolean cancelled;

        Download(Intent intent) {
            this.fromUri = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI");
            this.toPath = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.TO_PATH");
            this.acceptHeader = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.ACCEPT_HEADER");
            // May be null, and then no content type is rejected.
            this.unacceptableTypes = intent.getStringArrayListExtra("com.gardetra.koleksiringtonenokia.extra.UNACCEPTABLE_MIME_TYPES");
            this.overwrite = intent.getBooleanExtra("com.gardetra.koleksiringtonenokia.extra.OVERWRITE", false);
            this.autoplay = intent.getBooleanExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", false);
        }

        /** The worker stops before its next read; the partial file is removed. */
        void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            // The removal and idle check sit in finally, so the entry is dropped even if download
            // throws. Otherwise the URI could never be requested again and the service would keep
            // running.
            try {
                download();
            } finally {
                synchronized (downloads) {
                    downloads.remove(this.fromUri);
                }
                stopWhenIdle();
            }
        }

        private void download() {
            // A download cancelled while still queued ends here without touching the network.
            if (this.cancelled) {
                broadcast("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.CANCELLED");
                return;
            }
            if (this.toPath == null || this.toPath.length() <= 0) {
                broadcastError("No file to download to");
                return;
            }
            File file = new File(this.toPath);
            // Without OVERWRITE a file already in place is kept and reported as downloaded.
            if (!this.overwrite && file.exists()) {
                broadcastDownloaded();
                return;
            }

            // Data goes to TO_PATH plus ".part", so a half-written file never sits at TO_PATH; for
            // example, a/b.mp3 is written as a/b.mp3.part first.
            File part = new File(this.toPath + ".part");
            URLConnection connection = null;
            try {
                connection = new URL(this.fromUri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (this.acceptHeader != null) connection.setRequestProperty("Accept", this.acceptHeader);
                // Only HTTP connections have a status code to check; other schemes go straight to
                // the content-type check.
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection http = (HttpURLConnection) connection;
                    int code = http.getResponseCode();
                    // Any status outside 200 to 299 is reported as an ERROR; a 404, for example,
                    // gives a message starting "HTTP 404".
                    if (code < 200 || code >= 300) {
                        broadcastError("HTTP " + code + " " + http.getResponseMessage() + ": " + this.fromUri);
                        return;
                    }
                }
                String type = connection.getContentType();
                if (type != null && this.unacceptableTypes != null) {
                    // Parameters are dropped and case is lowered before comparing, so "text/HTML;
                    // charset=utf-8" is compared as "text/html".
                    type = type.split(";")[0].trim().toLowerCase(Locale.US);
                    for (String unacceptable : this.unacceptableTypes) {
                        if (type.equalsIgnoreCase(unacceptable)) {
                            broadcastError("Unacceptable content type " + type + ": " + this.fromUri);
                            return;
                        }
                    }
                }
                // Sent only after the status and type checks pass, so receivers never see
                // DOWNLOADING for a rejected response.
                broadcast("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.DOWNLOADING");

                File dir = file.getParentFile();
                // If the folder can't be made, the failure shows up as the IOException from
                // opening the part file.
                if (dir != null) dir.mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    // The flag is checked before each read of up to 16384 bytes, so a cancel takes
                    // effect after at most one read, which the 30 s read timeout bounds.
                    while (!this.cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The output is closed before the rename, so the part file is complete when it
                    // is moved to TO_PATH.
                    out.close();
                    in.close();
                }
                // Completion is judged by the flag, not by reaching the end of the stream, because
                // the loop also exits on a cancel.
                if (this.cancelled) {
                    part.delete();
                    broadcast("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.CANCELLED");
                } else if (part.renameTo(file)) {
                    broadcastDownloaded();
                } else {
                    part.delete();
                    broadcastError("Unable to write " + this.toPath);
                }
            } catch (IOException e) {
                // Any IO failure, a timeout included, removes the part file. If the flag is set,
                // the failure is taken as the result of cancelling and reported as CANCELLED.
                part.delete();
                if (this.cancelled) broadcast("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.CANCELLED");
                else broadcastError(e.toString());
            } finally {
                if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            }
        }

        void broadcast(String action) {
            sendBroadcast(result(action));
        }

        private void broadcastDownloaded() {
            Intent intent = result("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.DOWNLOADED");
            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", this.autoplay);
            sendBroadcast(intent);
        }

        private void broadcastError(String message) {
            Intent intent = result("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.ERROR");
            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE", message);
            sendBroadcast(intent);
        }

        /**
         * Every broadcast carries FROM_URI and TO_PATH so receivers can match it to their request;
         * a receiver's filter must include CATEGORY_DEFAULT to match it.
         */
        private Intent result(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", this.fromUri);
            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TO_PATH", this.toPath);
            return intent;
        }
    }
}
