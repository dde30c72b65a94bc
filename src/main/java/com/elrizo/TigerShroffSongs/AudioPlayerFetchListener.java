package com.elrizo.TigerShroffSongs;

/**
 * Passes fetch progress and the result for a single item to the player.
 */
final class AudioPlayerFetchListener implements TrackFetcher.FetchListener {

	final Audioplayer_1582974240_b88a50089b player;
	final AudioItem item;

	AudioPlayerFetchListener(Audioplayer_1582974240_b88a50089b player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onStatus(String url, int operation) {
		// Records the URL only for operations -3 and -1 and ignores every other code.
		if (operation == -3
				|| operation == -1) {
			player.fetchUrl = url;
		}
	}

	@Override
	public final void onResult(FetchResult result) {
		player.handleFetchResult(item, result);
	}
}
