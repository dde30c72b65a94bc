/*
 * One save runs per intent on the IntentService worker thread. The saver goes foreground first,
 * then looks up the map registered with AudioCacheService under the FILENAME extra and writes it
 * to the file of that name in the app's private files directory. With no registered map nothing is
 * written and the answer is ERROR, the same as when writing fails. The notification is removed
 * only after the broadcast is sent.
 */
package com.elrizo.TigerShroffSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file and answers SAVED or ERROR.
 * It is started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's own services, on AudioCacheService's "audio_cache" channel.
     */
    static void startForegroundOnCacheChannel(Service service, int id) {
        // Shared by the saver (id 1) and the updater (id 2), so each gets its own notification.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForegroundOnCacheChannel(this, NOTIFICATION_ID);
        String filename = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FILENAME");
        // Starts as ERROR, so both a missing map and a failed write report it without a separate
        // branch.
        String result = "ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.elrizo.TigerShroffSongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elrizo.TigerShroffSongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the notification; the IntentService stops itself once its queue is
        // empty.
        stopForeground(true);
    }
}
