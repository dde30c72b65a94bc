/*
 * Exercises the four PlaylistManager services directly, with the intents players send them and no
 * activity involved. expandIntent builds an EXPAND intent from a player's resource arrays. run
 * starts a batch of intents, idles, and turns each recorded broadcast into a string such as
 * "PLAYLIST_NOT_LOADED STALE", so tests compare whole broadcast sequences. The managers differ
 * only in the names of their static accessors: getActionPrefix or getPrefix, createLoadIntent or
 * newLoadIntent, readStatus or getStatus. Each success test seeds the static playlist, expands and
 * saves, and then loads the saved file back in a second batch.
 */
package com.elrizo.TigerShroffSongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The four PlaylistManagers, driven with the intents the players send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one prefix for all four managers, whereas action strings use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.elrizo.TigerShroffSongs.PlaylistManager.extra.";
    /**
     * One file name serves every test; loadOfMissingOrUnreadableFileIsNotLoaded needs the file to
     * be absent when it starts.
     */
    private static final String FILE = "test.playlist";

    private final Host host = new Host();

    /**
     * The EXPAND intent a player sends after PLAYLIST_NOT_LOADED, for its resource arrays.
     */
    private Intent expandIntent(Class<? extends Service> manager, String prefix, String player) {
        // The intent names the manager class explicitly, so startService reaches that manager
        // whatever the action string is.
        Intent intent = new Intent(prefix + "action.EXPAND", null, host.app, manager);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Each key is EXTRA + name + "_RES_ID"; for example, ...extra.FILES_RES_ID holds the
            // id of <player>_files. An array that does not exist makes getIdentifier return 0.
            intent.putExtra(EXTRA + array + "_RES_ID", arrayId(player, array.toLowerCase()));
        }
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // SAVE_AFTER_EXPANDING makes the manager also write FILE, which is why PLAYLIST_SAVED
        // follows PLAYLIST_EXPANDED and a later load can read it.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private int arrayId(String player, String array) {
        return host.app.getResources().getIdentifier(player + "_" + array, "array", host.app.getPackageName());
    }

    /**
     * Starts the intents in order and answers the manager's broadcasts, as "action STATUS".
     */
    private List<String> run(String prefix, Intent... intents) {
        // Listeners are registered before any intent starts, so no broadcast of the batch is
        // missed; all five actions are collected into one list, whose order the tests compare.
        List<Intent> received = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        for (Intent intent : intents) {
            // Every intent is started before a single idle, so the answers cover the whole batch.
            host.app.startService(intent);
        }
        host.idle();
        List<String> answers = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For prefix P, a broadcast with action P + "broadcast.PLAYLIST_NOT_LOADED" and STATUS
            // NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND"; without a STATUS extra, only the
            // action name remains.
            answers.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                    + (status == null ? "" : " " + status));
        }
        return answers;
    }

    private void assertExpandedSavedLoaded(List<String> answers, Playlist loaded, String player) {
        // Across both run calls, each of expand, save and load must broadcast exactly once, with
        // no STATUS.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), answers);
        String[] files = host.app.getResources().getStringArray(arrayId(player, "files"));
        String[] titles = host.app.getResources().getStringArray(arrayId(player, "titles"));
        // Tracks keep resource order: track i has files[i] as its location and titles[i] as its
        // title.
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], loaded.tracks.get(i).location);
            assertEquals(titles[i], loaded.tracks.get(i).title);
        }
    }

    /**
     * The playlist that a manager handed AudioService under its id "id" holds the player's tracks.
     */
    private void assertAudioServiceHasTracksOf(String player) {
        // AudioService keeps its playlists in a static map, read here by reflection, and the key
        // "id" matches the id of the Playlist each test seeds.
        Map<String, Playlist> playlists = ReflectionHelpers.getStaticField(AudioService.class, "playlists");
        assertEquals(host.app.getResources().getStringArray(arrayId(player, "files")).length,
                playlists.get("id").tracks.size());
    }

    @Test
    public void expandsSavesAndLoads_bfd337c64c() {
        // The static playlist is seeded so that EXPAND has one to fill;
        // expandAndSaveWithoutPlaylistAreErrors covers the case where it is null.
        Audioplayer_1582973311_bfd337c64c_PlaylistManager.setLoadedPlaylist(new Playlist("id", "Title"));
        String prefix = Audioplayer_1582973311_bfd337c64c_PlaylistManager.getActionPrefix();
        List<String> answers = run(prefix, expandIntent(Audioplayer_1582973311_bfd337c64c_PlaylistManager.class, prefix, "audioplayer_1582973311_bfd337c64c"));
        assertAudioServiceHasTracksOf("audioplayer_1582973311_bfd337c64c");
        // The load runs as a second batch, so it reads the file that the expansion saved.
        answers.addAll(run(prefix, Audioplayer_1582973311_bfd337c64c_PlaylistManager.createLoadIntent(host.app, FILE)));
        assertExpandedSavedLoaded(answers, Audioplayer_1582973311_bfd337c64c_PlaylistManager.getLoadedPlaylist(),
                "audioplayer_1582973311_bfd337c64c");
        // After a successful load, the status read back must be FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582973311_bfd337c64c_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expandsSavesAndLoads_7d6ba61b84() {
        // The same sequence as for the first manager, through this manager's setCurrentPlaylist
        // and getPrefix.
        Audioplayer_1582973222_7d6ba61b84_PlaylistManager.setCurrentPlaylist(new Playlist("id", "Title"));
        String prefix = Audioplayer_1582973222_7d6ba61b84_PlaylistManager.getPrefix();
        List<String> answers = run(prefix, expandIntent(Audioplayer_1582973222_7d6ba61b84_PlaylistManager.class, prefix, "audioplayer_1582973222_7d6ba61b84"));
        assertAudioServiceHasTracksOf("audioplayer_1582973222_7d6ba61b84");
        answers.addAll(run(prefix, Audioplayer_1582973222_7d6ba61b84_PlaylistManager.createLoadIntent(host.app, FILE)));
        assertExpandedSavedLoaded(answers, Audioplayer_1582973222_7d6ba61b84_PlaylistManager.getCurrentPlaylist(),
                "audioplayer_1582973222_7d6ba61b84");
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582973222_7d6ba61b84_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expandsSavesAndLoads_c81e984f61() {
        Audioplayer_1582974145_c81e984f61_PlaylistManager.setCurrentPlaylist(new Playlist("id", "Title"));
        String prefix = Audioplayer_1582974145_c81e984f61_PlaylistManager.getActionPrefix();
        List<String> answers = run(prefix, expandIntent(Audioplayer_1582974145_c81e984f61_PlaylistManager.class, prefix, "audioplayer_1582974145_c81e984f61"));
        assertAudioServiceHasTracksOf("audioplayer_1582974145_c81e984f61");
        answers.addAll(run(prefix, Audioplayer_1582974145_c81e984f61_PlaylistManager.createLoadIntent(host.app, FILE)));
        assertExpandedSavedLoaded(answers, Audioplayer_1582974145_c81e984f61_PlaylistManager.getCurrentPlaylist(),
                "audioplayer_1582974145_c81e984f61");
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582974145_c81e984f61_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expandsSavesAndLoads_b88a50089b() {
        Audioplayer_1582974240_b88a50089b_PlaylistManager.setCurrentPlaylist(new Playlist("id", "Title"));
        String prefix = Audioplayer_1582974240_b88a50089b_PlaylistManager.getActionPrefix();
        List<String> answers = run(prefix, expandIntent(Audioplayer_1582974240_b88a50089b_PlaylistManager.class, prefix, "audioplayer_1582974240_b88a50089b"));
        assertAudioServiceHasTracksOf("audioplayer_1582974240_b88a50089b");
        // This manager names its load intent newLoadIntent and its status reader getStatus.
        answers.addAll(run(prefix, Audioplayer_1582974240_b88a50089b_PlaylistManager.newLoadIntent(host.app, FILE)));
        assertExpandedSavedLoaded(answers, Audioplayer_1582974240_b88a50089b_PlaylistManager.getCurrentPlaylist(),
                "audioplayer_1582974240_b88a50089b");
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582974240_b88a50089b_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadOfMissingOrUnreadableFileIsNotLoaded() throws Exception {
        String prefix = Audioplayer_1582973222_7d6ba61b84_PlaylistManager.getPrefix();
        // With no file in storage, the load answers NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                run(prefix, Audioplayer_1582973222_7d6ba61b84_PlaylistManager.createLoadIntent(host.app, FILE)));

        // Content that is no playlist fails the read without an exception, in every manager.
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                run(prefix, Audioplayer_1582973222_7d6ba61b84_PlaylistManager.createLoadIntent(host.app, FILE)));
        // One file serves all four loads, since each failed read must leave it in place and answer
        // ERROR_LOADING, not NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                run(Audioplayer_1582973311_bfd337c64c_PlaylistManager.getActionPrefix(),
                        Audioplayer_1582973311_bfd337c64c_PlaylistManager.createLoadIntent(host.app, FILE)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                run(Audioplayer_1582974145_c81e984f61_PlaylistManager.getActionPrefix(),
                        Audioplayer_1582974145_c81e984f61_PlaylistManager.createLoadIntent(host.app, FILE)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                run(Audioplayer_1582974240_b88a50089b_PlaylistManager.getActionPrefix(),
                        Audioplayer_1582974240_b88a50089b_PlaylistManager.newLoadIntent(host.app, FILE)));
    }

    @Test
    public void loadOfFileOlderThanMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistFile(new Playlist("id", "Title")).write(host.app, FILE);
        // After 20 ms the file is at least 20 ms old, which is over the 10 ms MAX_AGE_MILLISECS
        // limit, so the load must answer STALE instead of loading.
        Thread.sleep(20);
        Intent load = Audioplayer_1582974240_b88a50089b_PlaylistManager.newLoadIntent(host.app, FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                run(Audioplayer_1582974240_b88a50089b_PlaylistManager.getActionPrefix(), load));
    }

    @Test
    public void expandAndSaveWithoutPlaylistAreErrors() {
        // With no current playlist, EXPAND and the SAVE after it must each fail with an ERROR
        // broadcast that carries its own status.
        Audioplayer_1582974145_c81e984f61_PlaylistManager.setCurrentPlaylist(null);
        String prefix = Audioplayer_1582974145_c81e984f61_PlaylistManager.getActionPrefix();
        Intent save = new Intent(prefix + "action.SAVE", null, host.app, Audioplayer_1582974145_c81e984f61_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"),
                run(prefix, expandIntent(Audioplayer_1582974145_c81e984f61_PlaylistManager.class, prefix,
                        "audioplayer_1582974145_c81e984f61"), save));
    }

    @Test
    public void cancelTakenBeforeQueuedLoadCancelsIt() throws Exception {
        new Playlist.PlaylistFile(new Playlist("id", "Title")).write(host.app, FILE);
        String prefix = Audioplayer_1582973311_bfd337c64c_PlaylistManager.getActionPrefix();
        // The worker looper is read from the service's mServiceLooper field so that it can be
        // paused.
        Looper worker = ReflectionHelpers.getField(host.service(Audioplayer_1582973311_bfd337c64c_PlaylistManager.class),
                "mServiceLooper");
        List<Intent> received = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.ERROR");
        // While the worker is paused, the LOAD is queued but not run, and host.deliver hands
        // CANCEL to the service first. After unPause, the queued load must end as ERROR
        // CANCELLED_LOADING and never as PLAYLIST_LOADED.
        shadowOf(worker).pause();
        host.app.startService(Audioplayer_1582973311_bfd337c64c_PlaylistManager.createLoadIntent(host.app, FILE));
        host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app,
                Audioplayer_1582973311_bfd337c64c_PlaylistManager.class));
        host.deliver();
        shadowOf(worker).unPause();
        host.idle();
        assertEquals(1, received.size());
        assertEquals(prefix + "broadcast.ERROR", received.get(0).getAction());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
