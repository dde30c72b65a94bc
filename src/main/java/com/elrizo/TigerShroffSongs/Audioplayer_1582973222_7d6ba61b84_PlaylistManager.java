/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD
 * reads a file through a Playlist.PlaylistFile and checks its age. EXPAND builds a new playlist
 * from four string-array resources. SAVE writes the current playlist. The loaded or expanded
 * result goes into the static currentPlaylist, which later EXPAND and SAVE requests read, so one
 * of those needs a prior load or setCurrentPlaylist call. Every status change goes through
 * setStatus, which also persists it so readStatus and the is... helpers can see progress from
 * other components. CANCEL is acted on in onStartCommand on the main thread, so it can reach a job
 * that is already running.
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

public class Audioplayer_1582973222_7d6ba61b84_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist survives between intents and service instances; callers share it
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by CANCEL and never reset here, so it also affects every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set on this instance; error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Also used as the shared-preferences file name under which the status is stored.
	 */
	private static final String PREFIX = "com.elrizo.TigerShroffSongs.Audioplayer_1582973222_7d6ba61b84.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	static final String EXTRA_STATUS = "com.elrizo.TigerShroffSongs.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.elrizo.TigerShroffSongs.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.TigerShroffSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.TigerShroffSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.TigerShroffSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.elrizo.TigerShroffSongs.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.TigerShroffSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public Audioplayer_1582973222_7d6ba61b84_PlaylistManager() {
		super(Audioplayer_1582973222_7d6ba61b84_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Returns the prefix with a trailing dot, e.g. for building action or key names from it.
	 */
	public static String getPrefix() {
		return PREFIX + ".";
	}

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default used
     * when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
    			Audioplayer_1582973222_7d6ba61b84_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored yet; storeStatus writes the enum name, which valueOf
     * maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences pref = context.getSharedPreferences(PREFIX,
        		Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(pref.getString("STATUS",
        			PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The one-day default applies only when the extra is absent.
            	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			DateUtils.DAY_IN_MILLIS);
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendErrorBroadcast(filename, null);
                	return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            	// Cancellation is checked before the null result, so a cancelled read reports
            	// CANCELLED_LOADING even though loadPlaylist returned null.
            	if (cancelled || (loader != null && loader.isCancelled()) ||
            			(expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	sendErrorBroadcast(filename, null);
            	}
            	else if (playlist == null) {
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
               		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(broadcastIntent);
            	}
            	else {
            		if (playlist != null) {
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// The shared playlist is replaced only on a successful, uncancelled load.
            			currentPlaylist = playlist;
            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist
            					.id);
            			broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, null);
                	return;
            	}
            	String playlistId = playlist.id;
        		// Each id defaults to 0, so callers must supply all four array resource ids for
        		// getStringArray to find them.
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A null filename passes this check; savePlaylist then reports ERROR_SAVING
        		// instead of writing.
        		boolean saveAfterExpanding = (!"".equals(filename) &&
        				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        		Playlist expandedPlaylist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null, playlist.id);
            	}
            	else {
            		Resources r = getResources();
            		if (r != null) {
            			// Stored in the field so onStartCommand and onDestroy can cancel the build
            			// while addTracks runs.
            			expander = new Playlist.PlaylistExpander(
            					playlist.id, playlist.title);
            			if (expander != null) {
            				String[] files = r.getStringArray(filesResId);
            				String[] titles = r.getStringArray(titlesResId);
            				String[] descriptions = r.getStringArray(descriptionsResId);
            				String[] trackTypes = r.getStringArray(trackTypesResId);
            				expander.location = playlist.location;
            				expander.creator = playlist.creator;
            				expander.info = playlist.info;
            				expander.image = playlist.image;
            				expandedPlaylist = expander
            						.addTracks(files, titles, descriptions, trackTypes).build();
            			}
            		}
            	}
            	// A cancelled expansion sends a second error broadcast, as does
            	// a failed one.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
                	return;
            	}
            	if (expandedPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
            		return;
            	}
            	// AudioService is told about the expanded playlist before the broadcast goes out
            	// and before it replaces currentPlaylist.
            	setStatus(PlaylistStatus.EXPANDED);
            	AudioService.onPlaylistExpanded(expandedPlaylist);
    			if (expandedPlaylist != null) {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				currentPlaylist = expandedPlaylist;
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist
    						.id);
    				broadcastManager.sendBroadcast(broadcastIntent);
    			}
        		// Saving runs in the same intent, so the status moves on from EXPANDED to SAVING
        		// and then SAVED or ERROR_SAVING.
        		if (saveAfterExpanding) {
        			savePlaylist(expandedPlaylist, filename);
        		}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Writes whatever playlist is current; with none loaded, or no filename, the
            	// result is ERROR_SAVING and an error broadcast.
            	savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand().
            }
        }
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any intent is handled; every broadcast from this service goes through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish writing its file, while a pending or running load
    	// is cancelled; an expansion is cancelled in either case.
    	boolean flushing = (status == PlaylistStatus.SAVING);
    	
    	if (!flushing && loader != null && (loader.isPending() ||
    			loader.isRunning())) {
    		loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() ||
    			expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, and sets every status except
     * cancellation itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    
    	Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before the read, so time spent reading does not add to the playlist's age.
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			// Returns null; a cancelled read leaves the status to the caller.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// If the loaded playlist is not fresh, then don't bother loading
			// it, just return (but don't treat as an error).
			// A maximum age of zero means any age is fresh.
			long playlistAge = now - loader.timestamp;
			// With a max age of one day (86,400,000 ms), a file stamped 90,000,000 ms ago is
			// STALE; a timestamp in the future gives a negative age and is STALE too.
			if (maxAgeMilliSecs > 0 && (playlistAge < 0 ||
					playlistAge > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
    }
    
    /**
     * Rejects a missing playlist or filename up front with ERROR_SAVING, otherwise writes through
     * a new PlaylistFile and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    
    	boolean error = true;
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Replaces the loader field, so a CANCEL during the save sets this writer's state, while
    	// onDestroy skips it because the status is SAVING.
    	loader = new Playlist.PlaylistFile(playlist);
    	if (loader == null) {
    		return;
    	}
    	try {
		loader.write(this, filename);
		error = false;
		setStatus(PlaylistStatus.SAVED);
		sendPlaylistSavedBroadcast(filename);
    	}
		catch (IOException e) {
			e.printStackTrace();
		}
    	
    	// Reached only when write() threw.
    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
    		return;
    	}
    }
    
    /**
     * Keeps the in-memory status and the stored copy in step; commit writes synchronously, so
     * readers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	storeStatus("STATUS", status);
    }    

	private void sendPlaylistSavedBroadcast(String filename) {
	
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				Audioplayer_1582973222_7d6ba61b84_PlaylistManager
				.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				Audioplayer_1582973222_7d6ba61b84_PlaylistManager
				.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(String key, PlaylistStatus value) {

		SharedPreferences pref = getSharedPreferences(PREFIX,
				Context.MODE_PRIVATE);
		if (pref != null) {
		   	SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Null filename or playlist id leaves that extra out; the status extra is always included.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				Audioplayer_1582973222_7d6ba61b84_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				Audioplayer_1582973222_7d6ba61b84_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					Audioplayer_1582973222_7d6ba61b84_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					Audioplayer_1582973222_7d6ba61b84_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * These helpers read the persisted status, so they reflect the last value written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return (playlistStatus == PlaylistStatus.LOADING ||
    			playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return (playlistStatus == PlaylistStatus.SAVING ||
    			playlistStatus == PlaylistStatus.EXPANDING);
    }

}
