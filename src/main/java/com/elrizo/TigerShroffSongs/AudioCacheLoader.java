/*
 * Each intent runs on the IntentService worker thread, one at a time. The FILENAME extra names a
 * file in the app's private files directory. That file is parsed into a fresh map with the default
 * size and no delete listener, and the map is handed to AudioCacheService only if parsing
 * succeeds. The answer always goes out as a local broadcast whose action ends in the result. It
 * carries the file name and the request's MERGE_AND_DELETE flag, so the receiver knows what to do
 * with the loaded map.
 */
package com.elrizo.TigerShroffSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService.putCache and
 * answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FILENAME");
        String result;
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                cacheMap.read(file);
                // Reached only after the whole file parsed, so a map that fails partway is dropped
                // and never registered.
                AudioCacheService.putCache(filename, cacheMap);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.elrizo.TigerShroffSongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elrizo.TigerShroffSongs.extra.FILENAME", filename);
        broadcast.putExtra("com.elrizo.TigerShroffSongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elrizo.TigerShroffSongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
