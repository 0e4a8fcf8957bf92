/*
 * Runs downloads one intent at a time on the IntentService worker thread. Each copies
 * EXTRA_FROM_URI into a .tmp file beside EXTRA_TO_PATH, and that file is renamed into place only
 * after a complete, uncancelled copy. onStartCommand records cancels on the main thread in the
 * shared cancelled set, so they take effect while the worker is busy. The worker checks that set
 * before it connects, between buffers and after the copy. Each outcome is sent as a local
 * broadcast named by the prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, and it
 * carries the request's extras.
 */
package com.brilaRia.donbigg;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP(S) to EXTRA_TO_PATH, one request at a time, and tells
 * AudioCacheService how it goes by local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.brilaRia.donbigg.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.brilaRia.donbigg.FileDownloader.broadcast.";

    // Both sides must use the same string values as AudioCacheService
    private static final String EXTRA_ACCEPT_HEADER = "com.brilaRia.donbigg.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brilaRia.donbigg.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.brilaRia.donbigg.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.brilaRia.donbigg.extra.TOTAL_BYTES";

    /** URIs whose download is cancelled, queued or running: set on the main thread. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The worker is busy with a download, so a cancel is taken here
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        // The cancel intent is still queued like any other. onHandleIntent then returns at once
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // remove both tests and clears the mark. A cancel made before this request started
        // therefore costs it only a CANCELLED broadcast, and a later request for the same URI runs
        // normally.
        if (cancelled.remove(from)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        // A partial file never sits at the final path; for example, a to of a.mp3 downloads into
        // a.mp3.tmp.
        File temp = new File(to + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails. For example, 404 / 100 = 4, which is not 2, so
            // it ends as an ERROR broadcast.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + from);
            String mimeType = connection.getContentType();
            // Only the media type is compared, so "text/html; charset=utf-8" becomes "text/html".
            // A missing header gives "".
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable type " + mimeType + " " + from);
            }
            // getContentLength returns -1 when the server sends no length, and that -1 goes out as
            // the total in every PROGRESS broadcast.
            long total = connection.getContentLength();
            long progress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[65536];
                // The loop stops when a cancel is seen between buffers or when read returns -1 at
                // end of stream. A PROGRESS broadcast follows every buffer of up to 64 KiB.
                for (int n; !cancelled.contains(from) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    broadcast("PROGRESS", new Intent(intent).putExtra(EXTRA_PROGRESS_BYTES, progress)
                            .putExtra(EXTRA_TOTAL_BYTES, total));
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that stopped the loop is consumed here and the partial file is deleted. A
            // failed renameTo becomes an IOException, so it ends as ERROR.
            if (cancelled.remove(from)) {
                temp.delete();
                broadcast("CANCELLED", intent);
            } else if (temp.renameTo(new File(to))) {
                broadcast("DOWNLOADED", intent);
            } else {
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, for example a ClassCastException when the URL does
            // not open an HTTP connection. String.valueOf turns a null message into "null".
            temp.delete();
            broadcast("ERROR", new Intent(intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Sends the broadcast with the request's extras: URIs, cache file name and autoplay. */
    private void broadcast(String name, Intent request) {
        broadcast(this, BROADCAST_PREFIX + name, request);
    }

    /** A helper service's answer to AudioCacheService: a local broadcast with the request's extras. */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
