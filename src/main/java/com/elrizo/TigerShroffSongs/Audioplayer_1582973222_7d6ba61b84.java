/*
 * Reuses the whole screen of Audioplayer_1582973311_bfd337c64c and changes only its data: the five
 * resource ids passed to the base constructor and the six hooks that reach a playlist manager.
 * Requests, broadcasts and cancels therefore go to
 * Audioplayer_1582973222_7d6ba61b84_PlaylistManager. Because playerName is the runtime class name,
 * its files are Audioplayer_1582973222_7d6ba61b84.playlist and
 * Audioplayer_1582973222_7d6ba61b84.cache.
 */
package com.elrizo.TigerShroffSongs;

import android.content.Intent;

/**
 * The second song-player screen: the launcher player with its own playlist, kept by
 * Audioplayer_1582973222_7d6ba61b84_PlaylistManager.
 */
public class Audioplayer_1582973222_7d6ba61b84 extends Audioplayer_1582973311_bfd337c64c {

    public Audioplayer_1582973222_7d6ba61b84() {
        super(R.string.audioplayer_1582973222_7d6ba61b84_title, R.array.audioplayer_1582973222_7d6ba61b84_files, R.array.audioplayer_1582973222_7d6ba61b84_titles,
                R.array.audioplayer_1582973222_7d6ba61b84_descriptions, R.array.audioplayer_1582973222_7d6ba61b84_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582973222_7d6ba61b84_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1582973222_7d6ba61b84_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1582973222_7d6ba61b84_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1582973222_7d6ba61b84_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582973222_7d6ba61b84_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoading() {
        return Audioplayer_1582973222_7d6ba61b84_PlaylistManager.isLoadingOrExpanding(this);
    }
}
