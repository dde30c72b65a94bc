/*
 * Binds another player screen to its own resources and to
 * Audioplayer_1582974240_b88a50089b_PlaylistManager. The constructor passes
 * Audioplayer_1582973311_bfd337c64c the title string and the four track arrays. Each playlist hook
 * forwards to a static method of that manager, so all instances of this screen go through the same
 * static calls for the current playlist and the loading check. The load intent comes from the
 * manager's newLoadIntent. The four factory hooks wrap this screen and the item in new
 * AudioPlayerFetchListener, AudioPlayerTrackInfoListener, AudioPlayerShowDialogTask and
 * AudioPlayerToastTask objects.
 */
package com.elrizo.TigerShroffSongs;

import android.content.Intent;

/**
 * The fourth song-player screen: the launcher player with its own playlist, kept by
 * Audioplayer_1582974240_b88a50089b_PlaylistManager.
 */
public class Audioplayer_1582974240_b88a50089b extends Audioplayer_1582973311_bfd337c64c {

    public Audioplayer_1582974240_b88a50089b() {
        super(R.string.audioplayer_1582974240_b88a50089b_title, R.array.audioplayer_1582974240_b88a50089b_files, R.array.audioplayer_1582974240_b88a50089b_titles,
                R.array.audioplayer_1582974240_b88a50089b_descriptions, R.array.audioplayer_1582974240_b88a50089b_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582974240_b88a50089b_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1582974240_b88a50089b_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1582974240_b88a50089b_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1582974240_b88a50089b_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582974240_b88a50089b_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoading() {
        return Audioplayer_1582974240_b88a50089b_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Fetcher.FetchResultListener newFetchListener(AudioItem item) {
        return new AudioPlayerFetchListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new AudioPlayerTrackInfoListener(this, item);
    }

    @Override
    Runnable newTrackInfoTask(AudioItem item) {
        return new AudioPlayerShowDialogTask(this, item);
    }

    /**
     * The error task takes no item, only this screen.
     */
    @Override
    Runnable newTrackInfoErrorTask() {
        return new AudioPlayerToastTask(this);
    }
}
