package com.brilaRia.donbigg;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file EXTRA_FILENAME of the app's private files into the map registered under
 * that name, registering a new map where there is none, and answers by local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.brilaRia.donbigg.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String answer = "LOADED";
        AudioCacheMap map = AudioCacheService.getCache(file);
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            AudioCacheService.registerCache(file, map);
        }
        try {
            map.load(this, file);
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException e) {
            answer = "ERROR";
        }
        // The file name and EXTRA_MERGE_AND_DELETE go back with the answer
        FileDownloader.broadcast(this, BROADCAST_PREFIX + answer, intent);
    }
}
