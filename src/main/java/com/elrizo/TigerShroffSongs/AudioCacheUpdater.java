/*
 * Only SET_DOWNLOADED intents are handled, on the worker thread. When a map is registered under
 * AUDIO_CACHE_FILENAME, that live map is changed, so the service sees the update. Otherwise a map
 * is built from the saved file, or left empty when the file is absent. In both cases the result is
 * written back to that file in the app's private files directory.
 */
package com.elrizo.TigerShroffSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elrizo.TigerShroffSongs.CacheItem.Status;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished after AudioCacheService switched away from the cache file it
 * was queued for: marks KEY cached at PATH in that file's map and writes the file. It is started
 * as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.elrizo.TigerShroffSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startForegroundOnCacheChannel(this, NOTIFICATION_ID);
        String filename = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.KEY");
        Intent broadcast = new Intent();
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                // A map made here has no status or delete listener, so the setters below change
                // only the records that get written.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cacheMap.read(file);
                }
            }
            cacheMap.setCached(key, true);
            cacheMap.setFilePath(key, intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.PATH"));
            // Cached flag and path are stored before the status, so anyone told of DOWNLOADED
            // through a registered map's listener finds both already set.
            cacheMap.setStatus(key, Status.DOWNLOADED);
            cacheMap.write(file);
            broadcast.setAction("com.elrizo.TigerShroffSongs.AudioCacheUpdater.broadcast.SAVED");
            // SAVED repeats every extra of the request, so the receiver gets the file name, key
            // and path back. ERROR carries only the key.
            broadcast.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.elrizo.TigerShroffSongs.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.elrizo.TigerShroffSongs.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
