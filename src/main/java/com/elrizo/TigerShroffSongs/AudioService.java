/*
 * A start-only service. PLAY releases any current player and goes foreground with a notification
 * titled by the track; when the PLAYLIST_ID extra matches a remembered playlist, that playlist's
 * title becomes the text. It then prepares a new MediaPlayer asynchronously and starts it once
 * ready. End of track, a player error, a failed setup and STOP all go through stop, which frees
 * the player, drops the notification and ends the service.
 */
package com.elrizo.TigerShroffSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays one track at a time in the foreground. The playlist managers hand it their playlists, so
 * that its notification can name the playlist a track belongs to.
 */
public class AudioService extends Service {
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Static, so managers reach it without a service instance. A ConcurrentHashMap lets their
     * calls and play's lookups run on different threads, and a later playlist with the same id
     * replaces the earlier one.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        remember(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        remember(playlist);
    }

    private static void remember(Playlist playlist) {
        // A playlist without an id is skipped, as ConcurrentHashMap rejects null keys.
        if (playlist != null && playlist.id != null) {
            playlists.put(playlist.id, playlist);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No client can bind; the service is driven only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after killing it.
        String action = intent == null ? null : intent.getAction();
        if ("com.elrizo.TigerShroffSongs.AudioService.action.PLAY".equals(action)) {
            play(intent);
        } else if ("com.elrizo.TigerShroffSongs.AudioService.action.STOP".equals(action)) {
            stop();
        }
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        releasePlayer();
        String title = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.TITLE");
        String playlistId = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.PLAYLIST_ID");
        Playlist playlist = playlistId == null ? null : playlists.get(playlistId);
        // Foreground starts before the player exists, so it covers the whole prepare. An unknown
        // or missing playlist leaves the text empty.
        startForeground(R.id.audio_playback_notification, createNotification(title, playlist == null ? "" : playlist.title));

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                stop();
                return true;
            }
        });
        try {
            player.setDataSource(this, intent.getData());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26; creating the same channel again on a later
        // create changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    private Notification createNotification(String title, String playlistTitle) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(playlistTitle)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }

    private void releasePlayer() {
        if (player != null) {
            // MediaPlayer.stop runs only while playing; release then frees the player in any
            // state, and clearing the field keeps a second call from touching it.
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    private void stop() {
        releasePlayer();
        // stopSelf without an id ends the service no matter how many start requests came before.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
