package com.elrizo.TigerShroffSongs;

/**
 * Fills the player's track info fields for one item, then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1582974145_c81e984f61 outer;
    final AudioItem audioItem;

    TrackInfoCallback(Audioplayer_1582974145_c81e984f61 outer, 
                     AudioItem audioitem)
    {
        this.outer = outer;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearInfoRequest();
        outer.infoTitle = audioItem.title;
        // Without track info, artist, album and year become empty strings. The title and
        // location always come from the audio item.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoLicence = "";
        outer.infoLocation = audioItem.location;
        outer.updateInfoText();
        outer.infoAvailable = true;
        outer.refreshControls();
        outer.showDialog(2);
    }
}
