package com.brilaRia.donbigg;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Saves the map registered under EXTRA_FILENAME to that file of the app's private files and
 * answers by local broadcast. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.brilaRia.donbigg.AudioCacheSaver.broadcast.";

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService goes to the foreground, as Android requires. */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String answer = "SAVED";
        AudioCacheMap map = AudioCacheService.getCache(file);
        try {
            if (map == null) throw new IOException("No cache " + file);
            map.save(this, file);
        } catch (IOException e) {
            answer = "ERROR";
        }
        FileDownloader.broadcast(this, BROADCAST_PREFIX + answer, intent);
    }
}
