package com.elrizo.TigerShroffSongs;

final class AudioPlayerShowDialogTask implements Runnable {

	final Audioplayer_1582974240_b88a50089b player;
	final AudioItem item;

	AudioPlayerShowDialogTask(final Audioplayer_1582974240_b88a50089b player,
			final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {

		player.removeDialog(3);

		player.pb();
		player.tView();

		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoPath = item.path;
		player.pe();
		player.infoReady = true;

		player.showDialog(2);
	}
}
