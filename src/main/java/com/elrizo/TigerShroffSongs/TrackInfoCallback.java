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
        Audioplayer_1582974145_c81e984f61.access$5300(outer);
        outer.infoTitle = audioItem.title;
        // Without track info, artist, album and year become empty strings. The title and
        // description always come from the audio item.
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
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audioplayer_1582974145_c81e984f61.access$5100(outer);
        outer.trackInfoLoaded = true;
        Audioplayer_1582974145_c81e984f61.access$5500(outer);
        outer.showDialog(2);
    }
}
