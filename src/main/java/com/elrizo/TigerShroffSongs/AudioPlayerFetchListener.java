package com.elrizo.TigerShroffSongs;

/**
 * Passes fetch progress and the result for a single item to the player.
 */
final class AudioPlayerFetchListener implements Fetcher.FetchResultListener {

	final Audioplayer_1582974240_b88a50089b player;
	final AudioItem item;

	AudioPlayerFetchListener(Audioplayer_1582974240_b88a50089b player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onError(String error, int resultCode) {
		// Records the error only for result codes -3 and -1 and ignores every other code.
		if (resultCode == -3
				|| resultCode == -1) {
			player.fetchError = error;
		}
	}

	@Override
	public final void onResult(FetchResult result) {
		player.onTrackFetched(item, result);
	}
}
