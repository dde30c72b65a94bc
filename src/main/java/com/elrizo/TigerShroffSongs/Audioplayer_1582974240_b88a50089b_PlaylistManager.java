/*
 * An IntentService that loads, expands and saves the current playlist on its worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. onHandleIntent
 * branches on the action: a load reads a file through PlaylistFile and checks its age, an expand
 * builds a new playlist from four string-array resources with PlaylistExpander, and a save writes
 * through PlaylistFile. A loaded or expanded playlist is kept in a static field that the package
 * can read, and every status change also goes into private shared preferences so getStatus works
 * from any context. A cancel intent is handled in onStartCommand on the main thread, where it sets
 * a flag, cancels the in-flight file operation or expander and stops the service.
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

public class Audioplayer_1582974240_b88a50089b_PlaylistManager extends IntentService {

    /**
     * Shared prefix for actions and broadcasts; with its trailing dot removed it is also the
     * shared-preferences file name used by getStatus and saveStatus.
     */
    public static String getActionPrefix() {
        return "com.elrizo.TigerShroffSongs.Audioplayer_1582974240_b88a50089b.PlaylistManager.";
    }
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives each service instance; it is replaced after a successful load or
     * expand, and it is the playlist that a later expand or save works on.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        Audioplayer_1582974240_b88a50089b_PlaylistManager.currentPlaylist = value;
    }

    // The most recent status; it is also stored in shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Max age 0 makes loadPlaylist accept the saved file whatever its timestamp; without this
     * extra, onHandleIntent would default to one day.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582974240_b88a50089b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

   /**
    * Reads from preferences rather than the volatile field, so callers that have no service
    * instance still see the last stored status, or UNKNOWN when none has been stored yet; a stored
    * name that matches no constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Stripping the final dot yields the same file name that saveStatus writes to.
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().replaceFirst("\\.$", ""), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audioplayer_1582974240_b88a50089b_PlaylistManager() {
        super("Audioplayer_1582974240_b88a50089b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other pending or running file operation is
        // marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
            // Cancel a file operation that is still running.
            fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent, which is ignored here.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only to intents that do not come from newLoadIntent,
                // since that method always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails before any file access; broadcastError then leaves
                // out the filename extra when the name is null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancel that arrives during
                    // the read reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers can fetch the playlist
                        // with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever was loaded or expanded last in this process; it is null if
                // nothing has loaded yet.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = unexpandedPlaylist.id;
                    // Each resource id reads as 0 when its extra is absent, and getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve, so callers
                    // must supply all four.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty name and the flag; a null name passes this
                    // first test because it is not equal to "", and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(outputFileName);
                    saveAfterExpanding &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander receives only the id and title; the lines after it copy
                            // the remaining metadata so the expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id,
                                    unexpandedPlaylist.title);

                            if (this.expander != null) {

                                String[] filesArray;
                                String[] titlesArray;
                                String[] descriptionsArray;
                                String[] trackTypesArray;

                                filesArray = resources.getStringArray(filesArrayResId);
                                titlesArray = resources.getStringArray(titlesResId);
                                descriptionsArray = resources.getStringArray(descriptionsResId);
                                trackTypesArray = resources.getStringArray(trackTypesArrayResId);

                                expander.location = unexpandedPlaylist.location;
                                expander.image = unexpandedPlaylist.image;
                                expander.creator = unexpandedPlaylist.creator;
                                expander.info = unexpandedPlaylist.info;

                                // Tracks are built from the four resource arrays, and build
                                // returns the finished playlist.
                                expandedPlaylist = expander.addTracks(
                                        filesArray,
                                        titlesArray,
                                        descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel that lands while the tracks are being built takes precedence over
                    // any result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and any saved
                        // broadcast follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, outputFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist; a null playlist or a missing name ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelled has already been set in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach work
        // that onHandleIntent is still busy with; the flag is never cleared, so it holds for the
        // rest of this instance.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }

        // The cancel intent is still passed to super, so it gets queued like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the playlist to the named file, then broadcasts SAVED on success or ERROR_SAVING on
     * failure; an IOException is caught here, so callers never see it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in a field so onStartCommand and onDestroy can mark the write as cancelled.
            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore == null) {
                return;
            } else {
                try {
                    fileStore.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException consumed) {
                    consumed.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field and the stored copy are updated together; commit writes synchronously, so
     * getStatus reads the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name lets receivers tell which operation failed; the filename and id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String propertyName, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().replaceFirst("\\.$", ""), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(propertyName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Intents must use these actions to be handled; any other action falls through onHandleIntent
     * with no effect.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.elrizo.TigerShroffSongs.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * These three fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistFile fileStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns the playlist only when the read finished without cancellation or failure and is
     * fresh enough; otherwise it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Assigned before the read so that a cancel arriving meanwhile can reach it.
        fileStore = new Playlist.PlaylistFile();
        Playlist loadedPlaylist = null;

        if (fileStore != null) {
            try {
                final long startTime = System.currentTimeMillis();

                fileStore.read(this, fileName);

                // A load that was cancelled or failed without an exception returns null; a failed
                // one sets ERROR_LOADING.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    // Age is measured from the start of the read; for example, with a max age of
                    // 86,400,000 ms and a file saved 90,000,000 ms earlier, the file is over the
                    // limit and is reported as STALE.
                    final long elapsedMillis = startTime - fileStore.timestamp;

                    // A max age of 0 or less skips the check; a negative age, meaning a timestamp
                    // later than the start, counts as stale.
                    if (maxAgeMillis <= 0 || (elapsedMillis >= 0 && elapsedMillis <= maxAgeMillis)) {
                        loadedPlaylist = fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh load, before the caller sends
                        // its broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else { // The saved playlist is older than allowed.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException consumed) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException consumed) {
                consumed.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

}
