/*
 * Background service that loads, expands and saves playlists from intents, which it handles one at
 * a time on a worker thread, and reports each outcome through local broadcasts. Each step records
 * a PlaylistStatus in a volatile field and in shared preferences, so static helpers such as
 * readStatus can check it from any context. The static current playlist links the actions: a
 * successful LOAD or EXPAND sets it, and EXPAND and SAVE read it. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags the load or expand task while the worker is busy.
 */
package com.elrizo.TigerShroffSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582974145_c81e984f61_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance in the process and kept after the service stops. It is null until a
	 * LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set in onStartCommand on the main thread and read on the worker thread, hence volatile. Once
	 * true it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the task of the latest read or of a write from savePlaylist, so CANCEL and onDestroy
	 * can reach it.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Last status given to setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 accepts the saved file whatever its timestamp. A LOAD intent without this
	 * extra falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// An explicit intent addressed to this service, so onHandleIntent receives it as a LOAD.
		Intent intent = new Intent("com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager.action.LOAD",
				null, context,
				Audioplayer_1582974145_c81e984f61_PlaylistManager.class);
		intent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
	 * read sets no status here; a failed one gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {

		// This local is separate from the field. It collects the failure outcomes, which are
		// applied once after the try block, while a success sets FRESH directly.
		PlaylistStatus status = null;
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistFile();

		if (loadTask != null) {
			try {

				final long now = System.currentTimeMillis();

				loadTask.read(this, filename);

				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {

					final long age = now - loadTask.timestamp;

					// Example: with the one-day default of 86,400,000 ms, a file saved 90,000,000
					// ms ago is STALE. A timestamp in the future gives a negative age, which is
					// also STALE unless the max age is 0 or less.
					if (maxAgeInMilliseconds <= 0L || (age >= 0L && age <= maxAgeInMilliseconds)) {

						playlist = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {

						status = PlaylistStatus.STALE;
					}
				} else if (loadTask.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}

			} catch (final FileNotFoundException fx) {

				status = PlaylistStatus.NOT_FOUND;

			} catch (final IOException iox) {

				iox.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			if (status != null)
				setStatus(status);
		}
		return playlist;
	}

	/**
	 * Being static, it reads the stored value, not any instance's field. A missing key gives
	 * UNKNOWN, and a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Every action and broadcast string in this class begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1582974145_c81e984f61_PlaylistManager() {
		super("Audioplayer_1582974145_c81e984f61_PlaylistManager");
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		boolean succeeded = false;

		// A null or empty filename, or a null playlist, skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loadTask = new Playlist.PlaylistFile(playlist);
			if (loadTask != null) {
				try {
					loadTask.write(this, filename);
					succeeded = true;
					// SAVED is stored before PLAYLIST_SAVED is broadcast, so receivers that call
					// readStatus see it.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

				} catch (final IOException iox) {

					iox.printStackTrace();
				}
			}
		}

		// Reached both on bad arguments and on a failed write. The ERROR broadcast carries the
		// filename only when it is non-null.
		if (!succeeded) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field before storing it, so a broadcastError call right after reports this same
	 * status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(
				"com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker goes on
				// to the next step.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager.broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the field's current status, so callers set the error status before calling this.
		intent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this service goes through this manager, which keeps them inside the
		// app's process. onCreate runs before any intent is handled, so it is set in time.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A running save is left alone so its write is not marked cancelled. A load that is
		// pending or running is flagged, and so is an expand task.
		if (status != PlaylistStatus.SAVING && loadTask != null
				&& (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		// Runs on the worker thread, one intent at a time. The action selects LOAD, EXPAND, SAVE
		// or CANCEL, and any other action does nothing.
		if (intent != null) {

			final String action = intent.getAction();
 
			if ("com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is stored before the filename is checked, so a missing filename goes
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILENAME");

				final long maxAge = intent.getLongExtra(
						"com.elrizo.TigerShroffSongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins over a result. cancelled comes from onStartCommand, and
					// expandTask may still hold a task from an earlier EXPAND handled by this
					// instance; its cancelled state also turns this load into CANCELLED_LOADING.
					if (cancelled || (loadTask != null && loadTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {

						Intent bintent = new Intent();
						bintent.setAction("com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
			
						bintent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILENAME", filename);
						bintent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(bintent);
					} else {
				

						Intent bintent = new Intent();
						bintent.setAction("com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the field set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						bintent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.STATUS",
								status.name());

						bintent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(bintent);
					}
				}
			} else if ("com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager.action.EXPAND".equals(action)) {

				

				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared static once, so the checks and uses below all refer to the same
				// playlist.
				final Playlist streamingPlaylist = currentPlaylist;

				Playlist expandedPlaylist;
				Resources resources;
				if (streamingPlaylist != null) {
					final String id = streamingPlaylist.id;
					// Each resource ID defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an unknown ID, so an EXPAND intent needs all
					// four.
					final int filesResId = intent.getIntExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null one does not, and
					// savePlaylist then ends in ERROR_SAVING. Example: FILENAME absent with
					// SAVE_AFTER_EXPANDING true gives EXPANDED, then ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		
					expandedPlaylist = null;

					// A CANCEL that arrived before this intent was handled stops the expansion
					// before any resources are read.
					if (cancelled) {
				
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, streamingPlaylist.id);

					} else if (streamingPlaylist != null) {

						resources = getResources();

						if (resources != null) {

							expandTask = new Playlist.PlaylistExpander(streamingPlaylist.id,
									streamingPlaylist.title);

							if (expandTask != null) {
							
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);

								final String[] types = resources.getStringArray(trackTypesResId);
								// Creator, info, location and image are copied from the current
								// playlist onto the expander before the tracks are added.
								expandTask.creator = streamingPlaylist.creator;
								expandTask.info = streamingPlaylist.info;
								expandTask.location = streamingPlaylist.location;
								expandTask.image = streamingPlaylist.image;
								expandedPlaylist = expandTask.addTracks(files, titles,
										descriptions, types).build();
							}
						}
					}

					// Checked after building. A CANCEL that landed during expansion discards the
					// expanded playlist and reports CANCELLED_EXPANDING with the original id.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told first. Then the static playlist is replaced and
						// PLAYLIST_EXPANDED is broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
		
						if (expandedPlaylist != null) {

							Intent bintent = new Intent();
							bintent.setAction("com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							bintent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(bintent);
						}
				
						// Saving runs on the same worker thread after the broadcast. The status
						// moves on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
				
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				
			} else if ("com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager.action.SAVE".equals(action)) {

				
				
				// Set here even when savePlaylist rejects its arguments, in which case it goes
				// straight on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Saves the static current playlist. With none, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {

			final String action = intent.getAction();

			if ("com.elrizo.TigerShroffSongs.Audioplayer_1582974145_c81e984f61.PlaylistManager.action.CANCEL".equals(action)) {

				// Stays set for the rest of this instance's life, so any later LOAD or EXPAND it
				// handles also reports a cancelled status.
				cancelled = true;

				if (loadTask != null)
					loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;

				if (expandTask != null)
					expandTask.cancel();

				// stopSelf without a start ID asks the service to stop even if other intents are
				// still queued, and onDestroy then runs.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
