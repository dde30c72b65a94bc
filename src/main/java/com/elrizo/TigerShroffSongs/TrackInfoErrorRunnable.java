/*
 * Handles a failed track-info request by removing dialog 3 and showing a long toast with the
 * player as its context.
 */
package com.elrizo.TigerShroffSongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1582974145_c81e984f61 player;

    TrackInfoErrorRunnable(Audioplayer_1582974145_c81e984f61 player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
