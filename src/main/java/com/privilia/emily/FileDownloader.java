/*
 * Fetches one URI per queued intent into a file and reports DOWNLOADING, PROGRESS after each
 * buffer, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. A download is an intent with no action. CANCEL is recorded in
 * onStartCommand as a time per URI, because the worker runs queued intents one at a time and would
 * see it only after the running download. The running download compares that time with its own
 * TIMESTAMP before each write.
 */
package com.privilia.emily;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and broadcasts how it goes. The
 * file is written beside TO_PATH and renamed when whole, so TO_PATH holds all of it or nothing.
 */
public class FileDownloader extends IntentService {
    /**
     * Broadcast actions are this prefix plus a step name, for example the prefix followed by
     * PROGRESS.
     */
    private static final String BROADCAST = "com.example.audioapp.FileDownloader.broadcast.";
    /** The time of the last cancel asked for each URI. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once, before any intent is handled, and used for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is acted on here, on the main thread, so that it reaches a download that is running;
     * onHandleIntent ignores it. It stops the downloads of its URI asked for before it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            // A CANCEL without FROM_URI records nothing; without TIMESTAMP it takes the current
            // time, so it stops downloads asked for up to now.
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel stamped 2000 stops downloads stamped 1500 or 2000 but not one stamped 2500, so
        // a retry asked for after the cancel still runs; a later cancel for the URI replaces the
        // earlier time.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent with an action, CANCEL included, was already dealt with in onStartCommand and
        // is skipped here.
        if (intent == null || intent.getAction() != null)
            return;
        String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
        // Without TIMESTAMP the download is stamped when the worker reaches it, so only a cancel
        // at or after that moment stops it.
        long timestamp = intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
        // Bytes go to TO_PATH plus ".part" until the download is complete.
        File part = new File(toPath + ".part");
        // Sent before connecting, so it comes first even when the connection fails and ERROR
        // follows.
        broadcastManager.sendBroadcast(step("DOWNLOADING", intent));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any code from 400 up ends the download before a file is created.
                if (code >= 400) {
                    broadcastError(intent, "HTTP " + code + " for " + fromUri);
                    return;
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before ';' is compared, trimmed and lowercased: "Audio/MPEG;
                // charset=x" matches "audio/mpeg", so the list must hold lowercase types.
                if (contentType != null && unacceptable != null
                        && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                    broadcastError(intent, "Unacceptable content type " + contentType + " for " + fromUri);
                    return;
                }
                // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long progress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Checked after each read and before writing it, so a cancel takes effect
                        // within one buffer and the partial file is deleted.
                        if (isCancelled(fromUri, timestamp)) {
                            // Closed before the delete so the file is no longer held open; the
                            // second close by try-with-resources does nothing more.
                            out.close();
                            part.delete();
                            broadcastManager.sendBroadcast(step("CANCELLED", intent));
                            return;
                        }
                        out.write(buffer, 0, n);
                        progress += n;
                        // One broadcast per read of up to 64 KiB, so a 1 MiB file sends at least
                        // 16 PROGRESS broadcasts.
                        broadcastManager.sendBroadcast(step("PROGRESS", intent)
                                .putExtra("com.example.audioapp.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.example.audioapp.extra.TOTAL_BYTES", total));
                    }
                }
                // Runs after the streams are closed, so TO_PATH only ever gets the whole file; a
                // failed rename removes the part and reports ERROR.
                if (!part.renameTo(new File(toPath))) {
                    part.delete();
                    broadcastError(intent, "Unable to write " + toPath);
                    return;
                }
            } finally {
                // Also runs on the early returns for an HTTP error, a refused type or a cancel.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failed connection or read leaves no part file behind, and the exception text
            // becomes the message.
            part.delete();
            broadcastError(intent, e.toString());
            return;
        }
        // Reached only after a successful rename; AUTOPLAY and AUTOPLAY_INTENT are echoed for the
        // receiver to act on.
        Intent downloaded = step("DOWNLOADED", intent)
                .putExtra("com.example.audioapp.extra.AUTOPLAY", intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false));
        downloaded.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT"));
        broadcastManager.sendBroadcast(downloaded);
    }

    private void broadcastError(Intent request, String message) {
        // ERROR_MESSAGE holds text such as "HTTP 404 for" followed by the URI, or the text of the
        // exception.
        broadcastManager.sendBroadcast(step("ERROR", request)
                .putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message));
    }

    /**
     * Makes the broadcast of one step, with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as asked.
     */
    private Intent step(String step, Intent request) {
        Intent intent = new Intent(BROADCAST + step);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", request.getStringExtra("com.example.audioapp.extra.FROM_URI"));
        intent.putExtra("com.example.audioapp.extra.TO_PATH", request.getStringExtra("com.example.audioapp.extra.TO_PATH"));
        intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
