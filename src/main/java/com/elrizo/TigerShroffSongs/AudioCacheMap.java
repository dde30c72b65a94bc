/*
 * Per-track cache records live in an access-ordered LinkedHashMap, so every get or put moves an
 * entry to the newest end, and the least recently touched entry is evicted once the count passes
 * size. Every access to items holds the map's monitor. The status listener is called after that
 * lock is released, while the delete listener runs inside it during eviction. write stores the
 * records as a JSON array in iteration order, and read replays that order, so eviction order
 * survives a save and load.
 */
package com.elrizo.TigerShroffSongs;

import android.net.Uri;
import android.os.Environment;

import com.elrizo.TigerShroffSongs.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache of one cache file: track URI to CacheItem, least recently used first. Past
 * its size the eldest entry goes and its downloaded file is deleted. The loader, saver and updater
 * use it on their worker threads, so every access holds the map's lock.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String filename, String filePath, boolean success);
    }

    /**
     * With size 0 nothing is kept. getOrCreate adds the entry, the eviction check sees 1 > 0 and
     * removes that same entry at once, so setters leave no trace and lookups find nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The third argument true selects access order, which is what makes a plain get count as
        // use.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each insertion of a new key. With size 3 and entries a, b, c,
                // adding d makes size() 4, so a is removed and its file deleted if it was cached.
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String uri, CacheItem item) {
        // Only a cached entry with a non-empty path owns a file. The listener learns whether
        // File.delete succeeded, and is not called at all when nothing was deleted.
        if (item.cached && item.filePath.length() > 0) {
            boolean success = new File(item.filePath).delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(uri, item.filePath, success);
            }
        }
    }

    /**
     * Creating an entry can evict the eldest one when the map is already full.
     */
    private synchronized CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Null when the URI has no entry.
     */
    synchronized CacheItem getItem(String uri) {
        // In access order a get counts as use, so lookups here and in getStatus, isCached and
        // getFilePath also protect an entry from eviction; contains uses containsKey, which does
        // not reorder.
        return items.get(uri);
    }

    /**
     * READY when the URI has no entry.
     */
    synchronized Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? Status.READY : item.status;
    }

    /**
     * Tells statusListener when the status changes.
     */
    void setStatus(String uri, Status status) {
        boolean changed;
        // Compare and set happen under one lock, so of two threads setting the same new status
        // only the first sees a change. The listener is then called outside the lock.
        synchronized (this) {
            CacheItem item = getOrCreate(uri);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    void setProgressAndStatus(String uri, int progress, Status status) {
        // The progress is already stored when the status listener hears of the new status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    synchronized void setProgress(String uri, int progress) {
        getOrCreate(uri).progress = progress;
    }

    synchronized void setCached(String uri, boolean cached) {
        getOrCreate(uri).cached = cached;
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? "" : item.filePath;
    }

    synchronized void setFilePath(String uri, String filePath) {
        getOrCreate(uri).filePath = filePath;
    }

    /**
     * The cache directory plus the last path segment of the URI.
     */
    String createFilePath(String uri) {
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
    }

    /**
     * Where FileDownloader writes the file before renaming it to its path.
     */
    String getTempPath(String uri) {
        return getFilePath(uri) + ".tmp";
    }

    /**
     * A TigerShroffSongs folder in the public Music directory.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "TigerShroffSongs").getPath();
    }

    /**
     * Copies every entry of other into this map; other's entries win.
     */
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Entries are copied under other's lock and put under this one, never holding both at
        // once, so two maps merging into each other cannot deadlock. The CacheItem objects are not
        // copied, so both maps then hold the same instances. Each merged entry becomes newest,
        // which can evict entries of this map and delete their files.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Adds the entries of a file written by write, eldest first.
     */
    void read(File file) throws IOException {
        // The whole file is read into memory first, because the JSON array is parsed from one
        // string.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                content.write(buffer, 0, count);
            }
        }
        try {
            JSONArray array = new JSONArray(new String(content.toByteArray(), StandardCharsets.UTF_8));
            // Each put replaces any entry with the same URI and makes it newest. A file with more
            // records than size evicts the eldest during the load, deleting their files.
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.status = Status.valueOf(json.getString("status"));
                    item.cached = json.getBoolean("cached");
                    item.filePath = json.getString("filePath");
                    item.progress = json.getInt("progress");
                    items.put(json.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing key, a wrong type or an unknown status name all end here as IOException.
            // Entries parsed before the bad record stay in the map.
            throw new IOException("Not a cache file: " + file, e);
        }
    }

    void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The array is built from the entries under the lock, eldest first, and the file is
            // written only after the lock is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("uri", entry.getKey());
                    // Status is stored by name, which Status.valueOf in read turns back into the
                    // constant.
                    json.put("status", item.status.name());
                    json.put("cached", item.cached);
                    json.put("filePath", item.filePath);
                    json.put("progress", item.progress);
                    array.put(json);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
