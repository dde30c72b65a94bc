/*
 * Binds one player screen to its own resources and playlist manager. The constructor hands
 * Audioplayer_1582973311_bfd337c64c the title string and the files, titles, descriptions and
 * track-type arrays. The playlist hooks (load intent, action prefix, manager class, current
 * playlist and loading check) all forward to static methods of
 * Audioplayer_1582974145_c81e984f61_PlaylistManager, so every instance of this screen reads and
 * writes through the same static calls. The four factory hooks pair this screen with the item in a
 * new TrackLoadCallback, TrackInfoCallback, ShowTrackInfoRunnable or TrackInfoErrorRunnable.
 */
package com.elrizo.TigerShroffSongs;

import android.content.Intent;

/**
 * The third song-player screen: the launcher player with its own playlist, kept by
 * Audioplayer_1582974145_c81e984f61_PlaylistManager.
 */
public class Audioplayer_1582974145_c81e984f61 extends Audioplayer_1582973311_bfd337c64c {

    public Audioplayer_1582974145_c81e984f61() {
        super(R.string.audioplayer_1582974145_c81e984f61_title, R.array.audioplayer_1582974145_c81e984f61_files, R.array.audioplayer_1582974145_c81e984f61_titles,
                R.array.audioplayer_1582974145_c81e984f61_descriptions, R.array.audioplayer_1582974145_c81e984f61_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582974145_c81e984f61_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1582974145_c81e984f61_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1582974145_c81e984f61_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1582974145_c81e984f61_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582974145_c81e984f61_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoading() {
        return Audioplayer_1582974145_c81e984f61_PlaylistManager.isLoadingOrExpanding(this);
    }

    /**
     * A new callback on each call keeps each fetch tied to the item it was started for.
     */
    @Override
    Fetcher.FetchResultListener newFetchListener(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoTask(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorTask() {
        return new TrackInfoErrorRunnable(this);
    }
}
