/*
 * Runnable that clears the pending info request, closes dialog 3 and opens dialog 2, filling the
 * player's info fields from the item's title and location only and leaving the rest empty.
 */
package com.elrizo.TigerShroffSongs;

final class AudioPlayerShowDialogTask implements Runnable {

	final Audioplayer_1582974240_b88a50089b player;
	final AudioItem item;

	AudioPlayerShowDialogTask(final Audioplayer_1582974240_b88a50089b player,
			final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {

		player.removeDialog(3);

		player.clearInfoRequest();
		player.refreshControls();

		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoLicence = "";
		player.infoLocation = item.location;
		// The text is rebuilt only after every field is set, and infoAvailable is raised after
		// that.
		player.updateInfoText();
		player.infoAvailable = true;

		player.showDialog(2);
	}
}
