/*
 * Fetches one URL into one file per request on the IntentService worker thread and reports each
 * step as a local broadcast. onStartCommand runs on the main thread and records cancels in
 * cancelTimes. onHandleIntent reads that map through isCancelled before connecting and again after
 * every chunk it reads. A request passes the cancel check, the existing-file check, the HTTP
 * status and content-type checks, then a copy loop with throttled PROGRESS. It ends in one of
 * CANCELLED, DOWNLOADED or ERROR, all built by newBroadcast.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the IntentService worker
 * thread. Every broadcast echoes the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY
 * and AUTOPLAY_INTENT, so AudioCacheService can match it to its cache file.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.privono.jaipongkoplodangdutofflineterbarubonus.FileDownloader.";
    private static final String EXTRA_PREFIX = "com.privono.jaipongkoplodangdutofflineterbarubonus.extra.";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * PROGRESS is broadcast at most this often.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URI -> TIMESTAMP of its last CANCEL. A download asked for at or before that time is
     * cancelled, whether it is still queued or already running; later requests are not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which the service lifecycle runs before any intent is handled, so send
     * never finds it null.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the download running on the worker thread and the ones queued behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
            this.cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a CANCEL stamped 1000 stops a download stamped 900 or 1000 but not one stamped
     * 1100. A download without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it,
     * and a URI never cancelled is never stopped. The map is written on the main thread and read
     * on the worker, hence ConcurrentHashMap. Entries are never removed, and each new cancel
     * overwrites the time with its own stamp.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = this.cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Built before the cancel check so the catch block can delete a partial file; creating a
        // File object touches nothing on disk.
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Checked first, so a cancelled request reports CANCELLED even when TO_PATH already holds
        // a file.
        if (isCancelled(intent)) {
            send(newBroadcast("CANCELLED", intent));
            return;
        }
        // Without OVERWRITE a file already at TO_PATH is kept and counts as downloaded.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(newBroadcast("DOWNLOADED", intent));
            return;
        }
        // Sent only once the request is about to use the network.
        send(newBroadcast("DOWNLOADING", intent));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any code but 200, such as 206 or 304, becomes an ERROR whose message is the code and
            // reason, e.g. "404 Not Found". Returning here leaves TO_PATH untouched because the
            // output file is opened only after these checks.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                sendError(intent, responseCode + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            // The list must hold lowercase types without parameters, because only the normalised
            // type is looked up. With no list, or no Content-Type header, every type is accepted.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((contentType != null) && (unacceptable != null)
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(intent, contentType);
                return;
            }

            // -1 when the server sends no length; PROGRESS then carries -1 as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Zero makes the first chunk always send PROGRESS. After that one goes out at most
            // every 500 ms, so a 20000-byte body read in a few fast chunks may give only one.
            long nextProgressTime = 0;
            boolean cancelled = false;
            // Opening FileOutputStream creates or truncates TO_PATH, so from here on a cancel or
            // failure has to delete the file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked after each read and before the write, so the chunk in hand is
                    // dropped. A cancel that arrives after the last chunk passed this check leaves
                    // the download DOWNLOADED.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + PROGRESS_INTERVAL_MILLIS;
                        Intent progress = newBroadcast("PROGRESS", intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        send(progress);
                    }
                }
            }
            // Reached after try-with-resources has closed both streams, so the file is no longer
            // open when it is deleted.
            if (cancelled) {
                file.delete();
                send(newBroadcast("CANCELLED", intent));
            } else
                send(newBroadcast("DOWNLOADED", intent));
        } catch (IOException e) {
            // Covers unreachable hosts, bad URLs and failed reads or writes; a partial file is dropped.
            file.delete();
            // Also reached when closing the streams fails after the loop. The message is
            // e.toString(), class name first, e.g. text starting "java.net.ConnectException" for a
            // refused connection.
            sendError(intent, e.toString());
        } finally {
            // Runs on every path, the early ERROR returns included.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent newBroadcast(String name, Intent request) {
        // The action is, e.g., PREFIX + "broadcast.PROGRESS". The echoed extras let a receiver
        // match a broadcast to its request without keeping any state of its own.
        Intent broadcast = new Intent(PREFIX + "broadcast." + name);
        // An IntentFilter matches only if it lists every category the intent carries, so receivers
        // must add CATEGORY_DEFAULT, as the tests' filter does.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The cast selects the Parcelable overload of putExtra; a request without AUTOPLAY_INTENT
        // echoes null.
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        return broadcast;
    }

    private void sendError(Intent request, String message) {
        Intent broadcast = newBroadcast("ERROR", request);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        // LocalBroadcastManager hands the intent to receivers later on the main thread, not during
        // this call, so the worker never waits on a receiver.
        this.broadcastManager.sendBroadcast(broadcast);
    }
}
