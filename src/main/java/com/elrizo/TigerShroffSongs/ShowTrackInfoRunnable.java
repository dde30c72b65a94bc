package com.elrizo.TigerShroffSongs;

/**
 * Shows track info for an item using only its own title and location.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1582974145_c81e984f61 outer;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audioplayer_1582974145_c81e984f61 outer, 
                         AudioItem audioitem)
    {
        this.outer = outer;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Unlike TrackInfoCallback, this calls refreshControls before the fields are set, not after.
        outer.clearInfoRequest();
        outer.refreshControls();
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoLicence = "";
        outer.infoLocation = audioItem.location;
        outer.updateInfoText();
        outer.infoAvailable = true;
        outer.showDialog(2);
    }
}
