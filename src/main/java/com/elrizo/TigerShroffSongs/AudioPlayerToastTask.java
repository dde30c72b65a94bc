/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched,
 * using the player as the toast's context.
 */
package com.elrizo.TigerShroffSongs;

import android.widget.Toast;

final class AudioPlayerToastTask implements Runnable {

	final Audioplayer_1582974240_b88a50089b player;

	AudioPlayerToastTask(final Audioplayer_1582974240_b88a50089b player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
