package com.elrizo.TigerShroffSongs;

/**
 * Shows track info for an item using only its own title and description.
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
        // Unlike TrackInfoCallback, this calls access$5500 before the fields are set, not after.
        Audioplayer_1582974145_c81e984f61.access$5300(outer);
        Audioplayer_1582974145_c81e984f61.access$5500(outer);
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audioplayer_1582974145_c81e984f61.access$5100(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
