/*
 * Forwards a fetched track result to the owning player for its audio item. On error it records the
 * message only for result codes -3 and -1.
 */
package com.elrizo.TigerShroffSongs;

final class TrackFetchListener implements Fetcher.FetchResultListener {

	TrackFetchListener(Audioplayer_1582973311_bfd337c64c audioplayer, AudioItem audioItem) {
		this.owner = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(FetchResult result) {
		owner.onTrackFetched(audioItem, result);
	}

	@Override
	public final void onError(String error, int resultCode) {
		// Errors with any other result code are dropped without notice.
		if (resultCode == -3 ||
				resultCode == -1) {
			owner.fetchError = error;
		}
	}

	final Audioplayer_1582973311_bfd337c64c owner;
	final AudioItem audioItem;

}
