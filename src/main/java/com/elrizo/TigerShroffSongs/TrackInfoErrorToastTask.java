/*
 * Closes dialog 3 on the player and shows a long toast saying track info could not be fetched.
 * Being a Runnable, it can be posted to the UI thread.
 */
package com.elrizo.TigerShroffSongs;

import android.widget.Toast;

final class TrackInfoErrorToastTask implements Runnable {

	TrackInfoErrorToastTask(Audioplayer_1582973311_bfd337c64c audioplayer) {
		this.owner = audioplayer;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1582973311_bfd337c64c owner;

}
