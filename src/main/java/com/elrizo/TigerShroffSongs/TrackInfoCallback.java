/*
 * Fills the player's track-info fields when track info arrives, after removing dialog 3 and
 * clearing the pending request. The title and location come from the audio item and the other
 * fields from the received info, with the licence always cleared. Controls refresh only after the
 * fields and info text are set, and dialog 2 opens last.
 */
package com.elrizo.TigerShroffSongs;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1582974145_c81e984f61 player;
    final AudioItem audioItem;

    TrackInfoCallback(Audioplayer_1582974145_c81e984f61 player, 
                     AudioItem audioItem)
    {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        player.removeDialog(3);
        player.clearInfoRequest();
        player.infoTitle = audioItem.title;
        // Without track info, artist, album and year become empty strings. The title and
        // location always come from the audio item.
        if(trackInfo != null)
        {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoYear = trackInfo.year;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoLicence = "";
        player.infoLocation = audioItem.location;
        player.updateInfoText();
        player.infoAvailable = true;
        player.refreshControls();
        player.showDialog(2);
    }
}
