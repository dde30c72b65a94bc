/*
 * Drives AudioCacheService as a bound player would, with Host delivering start intents and idling
 * loopers and workers, and SongServer serving the songs locally. Each test registers a recorder
 * for broadcast names first, calls the service's methods or starts one of its actions, runs the
 * host until quiet, then checks the broadcasts, the cache entries and the files on disk. setUp
 * gives every test a new server and a service switched to test.cache, so saved state is checked
 * through that file. The last test exercises AudioCacheMap alone, without the service.
 */
package com.elrizo.TigerShroffSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elrizo.TigerShroffSongs.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The download cache, used as a bound player uses AudioCacheService, against songs served on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the cache's broadcast actions; record() adds it and names() strips it, so
     * tests speak in short names such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.elrizo.TigerShroffSongs.AudioCache.broadcast.";

    /**
     * JUnit makes a new test instance per test, so each test gets a new Host, which clears the
     * broadcast manager and the cache maps held statically.
     */
    private final Host host = new Host();
    private SongServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        server = new SongServer();
        // The Host constructor has already created this service, so this returns that same
        // instance.
        cache = host.service(AudioCacheService.class);
        cache.switchFile("test.cache");
        // Lets whatever switchFile set going finish before a test starts recording.
        host.idle();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * AudioCache broadcasts from now on; names without the action prefix.
     */
    private List<Intent> record(String... names) {
        String[] actions = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            actions[i] = BROADCAST + names[i];
        }
        // The returned list fills as broadcasts arrive; tests read it after idling.
        return host.record(actions);
    }

    private static List<String> names(List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example the action prefix plus DOWNLOADED becomes DOWNLOADED.
            names.add(intent.getAction().substring(BROADCAST.length()));
        }
        return names;
    }

    @Test
    public void downloadsSongIntoCacheOnce() throws IOException {
        String url = server.url("song.mp3");
        // ALREADY_IN_CACHE is recorded too, so the first call is shown not to send it.
        List<Intent> received = record("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE");
        assertTrue(cache.downloadIfNeeded(url));
        host.idle();

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), names(received));
        File file = new File(cache.getFilePath(url));
        // The cached file is named after the last segment of the URL, inside the cache directory.
        assertEquals(new File(cache.getCacheDirectory(), "song.mp3"), file);
        assertArrayEquals(SongServer.SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCachedFile(url));
        assertEquals(Status.DOWNLOADED, cache.getItem(url).status);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The receiver stays registered; clearing the list leaves only the second call's
        // broadcasts.
        received.clear();
        assertTrue(cache.downloadIfNeeded(url));
        host.idle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), names(received));
        // No download was started, so no download notification stays up.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void httpErrorAndUnacceptableTypeEndInError() {
        List<Intent> errors = record("ERROR");
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            String url = server.url(name);
            cache.downloadIfNeeded(url);
            host.idle();
            assertEquals(Status.ERROR, cache.getItem(url).status);
            assertFalse(cache.isCachedFile(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
        // Errors arrive in loop order, so index 0 is the 404 and index 1 the HTML type.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra("com.elrizo.TigerShroffSongs.extra.ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra("com.elrizo.TigerShroffSongs.extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() {
        final String url = server.url("slow.mp3");
        cache.downloadIfNeeded(url);
        // until() runs only deliveries and the main looper and never waits for the AsyncTask pool,
        // so the download is caught while it is still running; idle() would wait for it to end.
        host.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getItem(url).status == Status.DOWNLOADING;
            }
        });
        cache.cancelDownload(url);
        host.idle();

        assertEquals(Status.CANCELLED, cache.getItem(url).status);
        assertFalse(cache.isCachedFile(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the final file nor the partial temp file may remain after a cancel.
        assertFalse(new File(cache.getTempPath(url)).exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        String url = server.url("song.mp3");
        cache.downloadIfNeeded(url);
        host.idle();
        File file = new File(cache.getFilePath(url));
        // Recording starts after the download, so only the delete's broadcast is counted.
        List<Intent> deleted = record("DELETED");

        assertTrue(cache.deleteCachedFile(url));
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache.isCachedFile(url));
        assertEquals(1, deleted.size());
        // The DELETED broadcast names the URL, not the file path.
        assertEquals(url, deleted.get(0).getStringExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI"));
    }

    @Test
    public void savedCacheIsLoadedByNewInstance() {
        String url = server.url("song.mp3");
        cache.downloadIfNeeded(url);
        host.idle();
        List<Intent> saved = record("SAVED");
        // SAVE_CACHE goes through startService like any other command, and Host delivers it on
        // idle.
        host.app.startService(new Intent("com.elrizo.TigerShroffSongs.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class));
        host.idle();
        assertEquals(1, saved.size());
        assertTrue(host.app.getFileStreamPath("test.cache").exists());
        String path = cache.getFilePath(url);

        // The process ends; the next one's service reads the file back.
        host.destroy(AudioCacheService.class);
        Host next = new Host();
        // The load is announced under the loader's own broadcast prefix, not BROADCAST.
        List<Intent> loaded = next.record("com.elrizo.TigerShroffSongs.AudioCacheLoader.broadcast.LOADED");
        Intent load = new Intent("com.elrizo.TigerShroffSongs.AudioCache.action.LOAD_CACHE", null, next.app,
                AudioCacheService.class);
        load.putExtra("com.elrizo.TigerShroffSongs.extra.FILENAME", "test.cache");
        next.app.startService(load);
        next.idle();
        assertEquals(1, loaded.size());
        // The instance that handled LOAD_CACHE, since Host keeps one per class.
        AudioCacheService restarted = next.service(AudioCacheService.class);
        restarted.switchFile("test.cache");
        assertTrue(restarted.isCachedFile(url));
        assertEquals(path, restarted.getFilePath(url));
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsOwnFile() throws IOException {
        String url = server.url("song.mp3");
        List<Intent> downloaded = record("DOWNLOADED");
        cache.downloadIfNeeded(url);
        cache.switchFile("other.cache");
        host.idle();

        assertEquals(1, downloaded.size());
        assertFalse(cache.hasItem(url));
        // A standalone map with no delete listener reads the saved file to check its contents.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.read(host.app.getFileStreamPath("test.cache"));
        assertTrue(saved.isCached(url));
        assertEquals(Status.DOWNLOADED, saved.getStatus(url));
        assertTrue(new File(saved.getFilePath(url)).exists());
    }

    @Test
    public void failedDownloadEndingAfterSwitchCanBeRequestedAgain() {
        String url = server.url("missing.mp3");
        cache.downloadIfNeeded(url);
        cache.switchFile("other.cache");
        host.idle();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(cache.hasItem(url));

        assertTrue(cache.downloadIfNeeded(url));
        host.idle();
        assertEquals(Status.ERROR, cache.getItem(url).status);
    }

    @Test
    public void changeWhileSavingIsSavedByNextSaveOfChanges() throws Exception {
        String url = server.url("song.mp3");
        cache.downloadIfNeeded(url);
        host.idle();
        List<Intent> saved = record("SAVED");
        host.app.startService(new Intent("com.elrizo.TigerShroffSongs.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class));
        // deliver() starts the save without waiting for its worker, and the short sleep lets that
        // worker get going before the file is removed.
        host.deliver();
        Thread.sleep(5);
        // The file goes while the save runs: the entry is reset to READY before SAVED comes back.
        new File(cache.getFilePath(url)).delete();
        cache.deleteCachedFile(url);
        host.idle();
        Intent saveChanges = new Intent("com.elrizo.TigerShroffSongs.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class);
        // With ONLY_IF_CHANGED the save runs only when something changed since the last one; the
        // reset made during the first save must still count, which the two SAVED broadcasts show.
        saveChanges.putExtra("com.elrizo.TigerShroffSongs.extra.ONLY_IF_CHANGED", true);
        host.app.startService(saveChanges);
        host.idle();

        assertEquals(2, saved.size());
        AudioCacheMap file = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        file.read(host.app.getFileStreamPath("test.cache"));
        assertFalse(file.isCached(url));
    }

    @Test
    public void requestLoadMergesOtherFileAndDeletesIt() throws IOException {
        String url = server.url("other.mp3");
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setFilePath(url, "/music/other.mp3");
        other.setCached(url, true);
        other.write(host.app.getFileStreamPath("old.cache"));
        List<Intent> loaded = record("LOADED");

        cache.requestLoad("old.cache");
        host.idle();
        assertEquals(1, loaded.size());
        assertEquals("old.cache", loaded.get(0).getStringExtra("com.elrizo.TigerShroffSongs.extra.FILENAME"));
        assertTrue(cache.isCachedFile(url));
        assertEquals("/music/other.mp3", cache.getFilePath(url));
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void mapPastItsSizeDropsLeastRecentlyUsedAndItsFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String filename, String filePath, boolean success) {
                deleted.add(filename + " " + success);
            }
        });
        File[] files = new File[3];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(host.app.getFilesDir(), "song" + i + ".mp3");
            Files.write(files[i].toPath(), SongServer.SONG);
            if (i == 2) {
                map.getItem("song0");
            }
            map.setFilePath("song" + i, files[i].getPath());
            map.setCached("song" + i, true);
        }
        assertTrue(map.contains("song0"));
        assertFalse(map.contains("song1"));
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
        assertEquals(Arrays.asList("song1 true"), deleted);
    }
}
