/*
 * Passes a fetched result for one audio item to the player's onTrackFetched. Errors are only
 * recorded: codes -3 and -1 store the message in player.fetchError, and any other code is ignored.
 */
package com.elrizo.TigerShroffSongs;

final class TrackLoadCallback implements Fetcher.FetchResultListener {
    final Audioplayer_1582974145_c81e984f61 player;
    final AudioItem audioItem;

    TrackLoadCallback(Audioplayer_1582974145_c81e984f61 player, 
                     AudioItem audioItem)
    {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(FetchResult fetchResult)
    {
        player.onTrackFetched(audioItem, fetchResult);
    }

    @Override
    public final void onError(String message, int code)
    {
        if(code == -3 || code == -1)
            player.fetchError = message;
    }
}
