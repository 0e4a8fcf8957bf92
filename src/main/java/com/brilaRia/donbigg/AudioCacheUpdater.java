package com.brilaRia.donbigg;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: marks EXTRA_KEY downloaded at
 * EXTRA_PATH in the cache file EXTRA_AUDIO_CACHE_FILENAME, saves that file and answers by local
 * broadcast with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.brilaRia.donbigg.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX = "com.brilaRia.donbigg.AudioCacheUpdater.broadcast.";

    // Both sides must use the same string values as AudioCacheService
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brilaRia.donbigg.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.brilaRia.donbigg.extra.KEY";
    private static final String EXTRA_PATH = "com.brilaRia.donbigg.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String answer = "SAVED";
        AudioCacheMap map = AudioCacheService.getCache(file);
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                try {
                    map.load(this, file);
                } catch (FileNotFoundException e) {
                    // A new cache file
                }
            }
            map.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, file);
        } catch (IOException e) {
            answer = "ERROR";
        }
        FileDownloader.broadcast(this, BROADCAST_PREFIX + answer, intent);
    }
}
