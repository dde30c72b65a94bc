/*
 * Takes fetched track info for one item, closes dialog 3, copies artist, album and year into the
 * player's info fields, rebuilds the info text, refreshes the controls and opens dialog 2.
 */
package com.elrizo.TigerShroffSongs;

final class AudioPlayerTrackInfoListener implements TrackInfoListener {

  final Audioplayer_1582974240_b88a50089b player;
  final AudioItem item;

  AudioPlayerTrackInfoListener(Audioplayer_1582974240_b88a50089b player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    player.removeDialog(3);

    player.clearInfoRequest();

    player.infoTitle = item.title;
    // A null result still opens the dialog, with only the title and location filled in.
    if (trackInfo != null) {
      player.infoArtist = trackInfo.artist;
      player.infoAlbum = trackInfo.album;
      player.infoYear = trackInfo.year;
    } else {
      player.infoArtist = "";
      player.infoAlbum = "";
      player.infoYear = "";
    }
    player.infoLicence = "";
    player.infoLocation = item.location;
    player.updateInfoText();
    player.infoAvailable = true;

    player.refreshControls();

    player.showDialog(2);
  }
}
