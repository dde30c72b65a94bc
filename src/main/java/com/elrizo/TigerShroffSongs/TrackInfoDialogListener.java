/*
 * When track info arrives, closes dialog 3 and fills the player's info fields from the item and
 * the info. It blanks artist, album and year when the info is null and the licence every time. It
 * then refreshes and shows dialog 2.
 */
package com.elrizo.TigerShroffSongs;

final class TrackInfoDialogListener implements TrackInfoListener {

	TrackInfoDialogListener(Audioplayer_1582973311_bfd337c64c audioplayer,	AudioItem audioItem) {
		this.owner = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearInfoRequest();
		owner.infoTitle = audioItem.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoLicence = "";
		owner.infoLocation = audioItem.location;
		owner.updateInfoText();
		// Set after updateInfoText and before refreshControls, so the refreshed controls see the
		// info as available.
		owner.infoAvailable = true;
		owner.refreshControls();
		owner.showDialog(2);
	}

	final Audioplayer_1582973311_bfd337c64c owner;
	final AudioItem audioItem;

}
