/*
 * Shows dialog 2 with only the item's title and location and blanks the other info fields. Unlike
 * TrackInfoDialogListener, it calls refreshControls before setting infoAvailable, so that refresh
 * still sees the old value.
 */
package com.elrizo.TigerShroffSongs;

final class TrackLocationDialogTask implements Runnable {

	TrackLocationDialogTask(Audioplayer_1582973311_bfd337c64c audioplayer, AudioItem audioItem) {
		this.owner = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearInfoRequest();
		owner.refreshControls();
    	owner.infoTitle = audioItem.title;
   		owner.infoArtist = "";
    	owner.infoAlbum = "";
       	owner.infoYear = "";
    	owner.infoLicence = "";
    	owner.infoLocation = audioItem.location;
    	owner.updateInfoText();
    	owner.infoAvailable = true;
		owner.showDialog(2);
	}
	
	final Audioplayer_1582973311_bfd337c64c owner;
	final AudioItem audioItem;

}
