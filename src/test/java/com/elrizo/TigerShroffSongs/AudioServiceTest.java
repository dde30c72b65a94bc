/*
 * Checks playback from start to stop through the service's intents. players() installs Robolectric
 * hooks so every MediaPlayer made is collected and any data source looks like a one-minute track.
 * The test first expands a playlist through the generated manager, so AudioService can find its
 * title by id, then sends PLAY with a URI, the playlist id and a track title. It checks the
 * player's source and state and the foreground notification's texts, then sends STOP and checks
 * that the player is released, the service stopped itself and no foreground notification is left.
 */
package com.elrizo.TigerShroffSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback: the URI it is given, the playlist title a manager handed it, and STOP.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every MediaPlayer made from now on, playing any source for a minute.
     */
    static List<MediaPlayer> players() {
        final List<MediaPlayer> players = new ArrayList<>();
        // MediaInfo takes the duration in milliseconds and a preparation delay, so each source
        // lasts 60000 ms and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        // Collects each player as it is created, so a test can reach the one the service made.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        return players;
    }

    @Test
    public void playsInForegroundWithPlaylistTitleAndStops() {
        Host host = new Host();
        // Hooks go in before any command is delivered, so the service's player is caught.
        List<MediaPlayer> players = players();
        // A manager hands AudioService the playlist it expands.
        Audioplayer_1582974145_c81e984f61_PlaylistManager.setCurrentPlaylist(new Playlist("playlist-id", "Rain Songs"));
        String prefix = Audioplayer_1582974145_c81e984f61_PlaylistManager.getActionPrefix();
        // EXPAND is sent to the manager with the resource ids of the playlist's files, titles,
        // descriptions and track types.
        Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, Audioplayer_1582974145_c81e984f61_PlaylistManager.class);
        expand.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.audioplayer_1582974145_c81e984f61_files);
        expand.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.audioplayer_1582974145_c81e984f61_titles);
        expand.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.audioplayer_1582974145_c81e984f61_descriptions);
        expand.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.audioplayer_1582974145_c81e984f61_track_types);
        host.app.startService(expand);
        host.idle();

        // The shadow player never fetches the URI; it only matches it against the data source.
        Uri song = Uri.parse("https://example.com/song.mp3");
        Intent play = new Intent("com.elrizo.TigerShroffSongs.AudioService.action.PLAY", song, host.app, AudioService.class);
        // Must equal the id given to setCurrentPlaylist for the title to be found.
        play.putExtra("com.elrizo.TigerShroffSongs.extra.PLAYLIST_ID", "playlist-id");
        play.putExtra("com.elrizo.TigerShroffSongs.extra.TITLE", "Opening song");
        host.app.startService(play);
        host.idle();

        // Exactly one player, so PLAY made no second one.
        assertEquals(1, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(host.app, song), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals("Opening song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rain Songs", notification.extras.getString(Notification.EXTRA_TEXT));

        // Taken before STOP: once the service stops itself Host drops it, and service() would then
        // build a new instance.
        AudioService service = host.service(AudioService.class);
        host.app.startService(new Intent("com.elrizo.TigerShroffSongs.AudioService.action.STOP", null, host.app,
                AudioService.class));
        host.idle();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        // The player reached END, so it was released, and the service ended itself instead of
        // being destroyed from outside.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
