package com.elrizo.TigerShroffSongs;

/**
 * Receives the tag read from a downloaded track; trackInfo is null when the file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
