package com.elrizo.TigerShroffSongs;

/**
 * Shows track info for an item using only its own title and location.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1582974145_c81e984f61 player;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audioplayer_1582974145_c81e984f61 player, 
                         AudioItem audioItem)
    {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // Unlike TrackInfoCallback, this calls refreshControls before the fields are set, not after.
        player.clearInfoRequest();
        player.refreshControls();
        player.infoTitle = audioItem.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoLicence = "";
        player.infoLocation = audioItem.location;
        player.updateInfoText();
        player.infoAvailable = true;
        player.showDialog(2);
    }
}
