/*
 * Operations a player reaches through the bound cache service. Most are keyed by a track's URI,
 * while switchFile and requestLoad take a cache file name; the player passes its own
 * "<name>.cache" to switchFile.
 */
package com.elrizo.TigerShroffSongs;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheController {
    void updateProgress(String fileUri, int progress);

    void updateProgressAndStatus(String fileUri, int progress, CacheItem.Status newStatus);

    void setStatus(String fileUri, CacheItem.Status newStatus);

    void setMerged(String fileUri, boolean merged);

    boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayCallback);

    String getCacheDirectory();

    void requestLoad(String filename);

    void switchFile(String filename);

    boolean downloadIfNeeded(String fileUri);

    void cancelDownload(String fileUri);

    boolean deleteCachedFile(String fileUri);

    CacheItem getItem(String fileUri);

    boolean hasItem(String fileUri);

    boolean isCachedFile(String fileUri);

    String getFilePath(String fileUri);

    String getTempPath(String fileUri);
}
