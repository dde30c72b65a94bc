/*
 * Drives the player activities through Host against a SongServer that is created before each test
 * and closed after it, so every song URL points at a live loopback server. The launch helpers save
 * a playlist file named after the player class before starting it, so the player shows the served
 * songs rather than its resource arrays. The row, tap and trackAction helpers act on RecyclerView
 * rows by child index and then call host.idle(), so the MediaPlayers, toasts and dialogs the tests
 * check are in place when they return. The tests cover expanding a playlist on first start and
 * loading it from the saved file afterwards, playback of a URL or a downloaded file, long-press
 * cache actions, the options menu and the info dialogs.
 */
package com.elrizo.TigerShroffSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.elrizo.TigerShroffSongs.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The player screens, from their start through Host, with playlists of songs served on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The four player activities, in the order the options menu lists them;
     * optionsMenuOpensEachPlayerAndSettings relies on this order, with Settings after them at
     * index 4.
     */
    private static final Class<?>[] PLAYERS = {
            Audioplayer_1582973311_bfd337c64c.class, Audioplayer_1582973222_7d6ba61b84.class,
            Audioplayer_1582974145_c81e984f61.class, Audioplayer_1582974240_b88a50089b.class};

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();
    private SongServer server;

    @Before
    public void setUp() throws IOException {
        // A new server for each test binds a fresh free port, so song URLs from one test never
        // reach another test's server.
        server = new SongServer();
    }

    @After
    public void tearDown() {
        // Stops the server so its port and handler threads do not outlive the test.
        server.close();
    }

    private Audioplayer_1582973311_bfd337c64c launch(String... songs) throws IOException {
        return launch(Audioplayer_1582973311_bfd337c64c.class, songs);
    }

    /**
     * Saves a player's playlist with the given songs of the server, and starts it.
     */
    private Audioplayer_1582973311_bfd337c64c launch(Class<? extends Audioplayer_1582973311_bfd337c64c> playerClass,
                                                     String... songs) throws IOException {
        // The playlist id and the file name are both the class's simple name. Each AudioItem has
        // the server URL as its location, the song name as its title and "About <song>" as its
        // description; that description is what text2 shows again once a download is deleted.
        Playlist playlist = new Playlist(playerClass.getSimpleName(), "Served songs");
        for (String song : songs) {
            playlist.tracks.add(new AudioItem(server.url(song), song, "About " + song, "audio/mpeg"));
        }
        // Written before launch so the player has a saved playlist to find when it starts.
        new Playlist.PlaylistFile(playlist).write(host.app, playerClass.getSimpleName() + ".playlist");
        return host.launch(playerClass).get();
    }

    private static View row(Activity player, int position) {
        // getChildAt counts attached child views, not adapter positions, so a position matches a
        // track only while every row is laid out, as it is for these short lists.
        return ((RecyclerView) player.findViewById(R.id.tracks)).getChildAt(position);
    }

    private static List<String> rowTexts(Activity player, int id) {
        RecyclerView tracks = player.findViewById(R.id.tracks);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // text1 holds a track's title, and text2 holds its description or its cache status,
            // such as Downloading or Cancelled.
            texts.add(((TextView) tracks.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void tap(Activity player, int position) {
        row(player, position).performClick();
        // Idling after the click lets the playback started by the tap reach the state the caller
        // asserts on.
        host.idle();
    }

    /**
     * Long-presses a row and picks Download (0), Cancel download (1) or Delete download (2).
     */
    private void trackAction(Activity player, int position, int action) {
        row(player, position).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, action, action);
        host.idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void eachPlayerShowsItsPlaylistExpandedThenLoaded() {
        // No file is written before the first launch, so the rows must match the resource array
        // named <lowercased class name>_titles, and the expansion must also save the .playlist
        // file.
        for (Class<?> playerClass : PLAYERS) {
            @SuppressWarnings("unchecked")
            ActivityController<Audioplayer_1582973311_bfd337c64c> first =
                    host.launch((Class<Audioplayer_1582973311_bfd337c64c>) playerClass);
            String name = playerClass.getSimpleName().toLowerCase();
            List<String> titles = Arrays.asList(host.app.getResources().getStringArray(
                    host.app.getResources().getIdentifier(name + "_titles", "array", host.app.getPackageName())));
            assertEquals(titles, rowTexts(first.get(), android.R.id.text1));
            assertTrue(host.app.getFileStreamPath(playerClass.getSimpleName() + ".playlist").exists());
            // The prefix is read before destroy so the second launch's PLAYLIST_LOADED broadcast
            // can be recorded under it.
            String prefix = first.get().getActionPrefix();
            first.pause().stop().destroy();

            // Recording starts before the second launch. Exactly one PLAYLIST_LOADED with the same
            // titles shows that the player read the saved file and did not expand again.
            List<Intent> loaded = host.record(prefix + "broadcast.PLAYLIST_LOADED");
            @SuppressWarnings("unchecked")
            Activity again = host.launch((Class<Audioplayer_1582973311_bfd337c64c>) playerClass).get();
            assertEquals(1, loaded.size());
            assertEquals(titles, rowTexts(again, android.R.id.text1));
        }
    }

    @Test
    public void optionsMenuOpensEachPlayerAndSettings() throws IOException {
        Audioplayer_1582973311_bfd337c64c player = launch("song.mp3");
        RoboMenu menu = new RoboMenu(player);
        player.onCreateOptionsMenu(menu);
        // The menu must hold one item per player and then Settings, and selecting item i must
        // start targets[i], checked in order through getNextStartedActivity.
        List<Class<?>> targets = new ArrayList<>(Arrays.asList(PLAYERS));
        targets.add(SettingsActivity.class);
        assertEquals(targets.size(), menu.size());
        for (int i = 0; i < targets.size(); i++) {
            player.onOptionsItemSelected(menu.getItem(i));
            Intent started = shadowOf(player).getNextStartedActivity();
            assertEquals(targets.get(i).getName(), started.getComponent().getClassName());
        }
        // Index 2 is Audioplayer_1582974145_c81e984f61 and index 4 is SettingsActivity, following
        // the order of PLAYERS plus Settings.
        assertEquals(host.app.getString(R.string.audioplayer_1582974145_c81e984f61_title), menu.getItem(2).getTitle());
        assertEquals(host.app.getString(R.string.settings), menu.getItem(4).getTitle());
    }

    @Test
    public void tapPlaysAddressThenDownloadedFileAndStopStops() throws IOException {
        // players.get(0) is the MediaPlayer created by the first tap and players.get(1) the one
        // created by the second.
        List<MediaPlayer> players = AudioServiceTest.players();
        Audioplayer_1582973311_bfd337c64c player = launch("song.mp3");

        tap(player, 0);
        // Before any download, the data source is the http URL itself.
        assertEquals(DataSource.toDataSource(host.app, Uri.parse(server.url("song.mp3"))),
                shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals("song.mp3", ((TextView) player.findViewById(R.id.now_playing)).getText().toString());

        // Action 0 downloads the track, so the next tap must play the cached file at
        // AudioCacheService.getFilePath on a new MediaPlayer.
        trackAction(player, 0, 0);
        tap(player, 0);
        File downloaded = new File(host.service(AudioCacheService.class).getFilePath(server.url("song.mp3")));
        assertEquals(DataSource.toDataSource(host.app, Uri.fromFile(downloaded)), shadowOf(players.get(1)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());

        player.findViewById(R.id.stop).performClick();
        host.idle();
        // Stop must release the MediaPlayer, which leaves it in END rather than STOPPED.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void trackAnswering404ShowsFetchError() throws IOException {
        List<MediaPlayer> players = AudioServiceTest.players();
        Audioplayer_1582973311_bfd337c64c player = launch("missing.mp3");
        // missing.mp3 answers 404, so the tap must show a toast containing the status code, also
        // shown as now playing, and must never create a MediaPlayer.
        tap(player, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        assertEquals(ShadowToast.getTextOfLatestToast(),
                ((TextView) player.findViewById(R.id.now_playing)).getText().toString());
        assertTrue(players.isEmpty());
    }

    @Test
    public void longPressActionsReachCacheAndRowsShowStatus() throws IOException {
        // slow.mp3 streams in pieces over more than a second, so its download is still running
        // when the cancel action is picked.
        final Audioplayer_1582973311_bfd337c64c player = launch("song.mp3", "slow.mp3");
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String slow = server.url("slow.mp3");

        // Picked by hand, without the idle that trackAction adds, and followed by host.until,
        // which waits for row 1 to read Downloading.
        row(player, 1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        host.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowTexts(player, android.R.id.text2).get(1).equals("Downloading");
            }
        });
        // Action 1 cancels the running download, and the cache item must end CANCELLED.
        trackAction(player, 1, 1);
        assertEquals(Status.CANCELLED, cache.getItem(slow).status);

        trackAction(player, 0, 0);
        assertEquals(Arrays.asList("Downloaded", "Cancelled"), rowTexts(player, android.R.id.text2));
        File file = new File(cache.getFilePath(server.url("song.mp3")));
        assertTrue(file.exists());

        // Action 2 deletes the file, and row 0 falls back to showing its description.
        trackAction(player, 0, 2);
        assertFalse(file.exists());
        assertEquals(Arrays.asList("About song.mp3", "Cancelled"), rowTexts(player, android.R.id.text2));
    }

    /**
     * The launcher player's callbacks, and those the third and fourth players hand on in their place.
     */
    @Test
    public void infoShowsTagOfDownloadedTrackAndAddressOfOthers() throws IOException {
        List<MediaPlayer> players = AudioServiceTest.players();
        for (Class<? extends Audioplayer_1582973311_bfd337c64c> playerClass : Arrays.asList(
                Audioplayer_1582973311_bfd337c64c.class, Audioplayer_1582974145_c81e984f61.class,
                Audioplayer_1582974240_b88a50089b.class)) {
            // The toast is reset on each round so the final assertion can only see a toast from
            // this round.
            ShadowToast.reset();
            Audioplayer_1582973311_bfd337c64c player = launch(playerClass, "song.mp3", "other.mp3");
            View info = player.findViewById(R.id.info);
            trackAction(player, 0, 0);

            int played = players.size();
            tap(player, 0);
            // One more MediaPlayer after the tap shows that the downloaded track was played.
            assertEquals(played + 1, players.size());
            info.performClick();
            // Dialog 3 shows while the info is read and is gone after idling, when dialog 2 shows
            // the result.
            assertTrue(shadowOf(player).getDialogById(3).isShowing());
            host.idle();
            assertNull(shadowOf(player).getDialogById(3));
            Dialog dialog = shadowOf(player).getDialogById(2);
            assertTrue(dialog.isShowing());
            // For a downloaded file the message holds the playlist title, then the ID3v1 artist,
            // album and year that SongServer writes into every song, then the URL; the tag's own
            // title, Title Song, is not shown.
            assertEquals("song.mp3\nSome Singer\nFilm Album\n2016\n" + server.url("song.mp3"), message(dialog));

            tap(player, 1);
            info.performClick();
            host.idle();
            // A track that was never downloaded has no tag to read, so only its title and URL
            // appear.
            assertEquals("other.mp3\n" + server.url("other.mp3"), message(shadowOf(player).getDialogById(2)));

            // A downloaded track whose file is gone cannot be read.
            assertTrue(new File(host.service(AudioCacheService.class).getFilePath(server.url("song.mp3"))).delete());
            // Playing row 0 again makes the track with the deleted file the one that info reads.
            tap(player, 0);
            info.performClick();
            host.idle();
            assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
