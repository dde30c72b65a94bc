/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one intent at
 * a time and writing each phase as a PlaylistStatus to private SharedPreferences so that any
 * component can poll it through readStatus and the isLoading, isExpanding and isSaving helpers. A
 * successful load or expand stores the result in the static loadedPlaylist, tells AudioService and
 * sends a local broadcast; expand and save both work on that shared playlist, so one must be
 * loaded or set first. A CANCEL intent is handled in onStartCommand on the main thread, where it
 * sets flags that the worker checks after each step.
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

public class Audioplayer_1582973311_bfd337c64c_PlaylistManager extends IntentService {

  /**
   * Shared by every instance of the service; only the loaded and expanded broadcast paths or
   * setLoadedPlaylist change it.
   */
  private static Playlist loadedPlaylist;

  private static final String PREFS_KEY =
      "com.elrizo.TigerShroffSongs.Audioplayer_1582973311_bfd337c64c.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  /**
   * Volatile because onDestroy reads it on the main thread while the worker thread sets it;
   * setStatus keeps it equal to the value in preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Volatile because onStartCommand and onDestroy cancel these on the main thread while
   * onHandleIntent uses them; the loader field holds the reader during a load and the writer
   * during a save.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Nothing resets this once a CANCEL arrives, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;



 // A max age of 0 accepts a saved playlist of any age.
 static Intent createLoadIntent(Context context, String filename) {
    // When the max-age extra is absent, onHandleIntent falls back to one day.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582973311_bfd337c64c_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  /**
   * Returns null when the read is cancelled, fails, is stale, is not found or throws. A cancelled
   * read leaves the status unchanged; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;

      loader = new Playlist.PlaylistFile();
      if (loader != null) {
          try {
              // The time is taken before the read, so the age is measured from when the read
              // began.
              long now = System.currentTimeMillis();
              loader.read(this, filename);
              if (!loader.isCancelled() && !loader.hasFailed()) {
                  long age = now - loader.timestamp;
                  // With maxAge 3,600,000 and a file stamped 1,800,000 ms before now, the age is
                  // 1,800,000 and the playlist is accepted; a stamp later than now gives a
                  // negative age and STALE unless maxAge is 0 or less.
                  if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                      playlist = loader.toPlaylist(this);
                      setStatus(PlaylistStatus.FRESH);
                      // AudioService hears of the playlist before any broadcast, which
                      // onHandleIntent sends after this returns.
                      AudioService.onPlaylistLoaded(playlist);
                  } else {
                      setStatus(PlaylistStatus.STALE);
                  }
              } else if (loader.hasFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
              }
          } catch (FileNotFoundException e) {
              setStatus(PlaylistStatus.NOT_FOUND);
          } catch (IOException e) {
              e.printStackTrace();
              setStatus(PlaylistStatus.ERROR_LOADING);
          }
      }

      return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been saved, and otherwise the last value any setStatus call
   * committed, even from an earlier run of the service.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      String statusName;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(KEY_STATUS)) {
          statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
          status = PlaylistStatus.valueOf(statusName);
      }

      return status;
  }

  private static final String ACTION_LOAD =
      "com.elrizo.TigerShroffSongs.Audioplayer_1582973311_bfd337c64c.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
      "com.elrizo.TigerShroffSongs.Audioplayer_1582973311_bfd337c64c.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
      "com.elrizo.TigerShroffSongs.Audioplayer_1582973311_bfd337c64c.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
      "com.elrizo.TigerShroffSongs.Audioplayer_1582973311_bfd337c64c.PlaylistManager.action.CANCEL";

  /**
   * The extra keys use this prefix, which differs from the prefix of the actions and broadcasts,
   * so receivers must read extras by these exact names.
   */
  private static final String PREFIX = "com.elrizo.TigerShroffSongs.PlaylistManager.";
  private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE = PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";

  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.elrizo.TigerShroffSongs.Audioplayer_1582973311_bfd337c64c.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.elrizo.TigerShroffSongs.Audioplayer_1582973311_bfd337c64c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.elrizo.TigerShroffSongs.Audioplayer_1582973311_bfd337c64c.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      "com.elrizo.TigerShroffSongs.Audioplayer_1582973311_bfd337c64c.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.elrizo.TigerShroffSongs.Audioplayer_1582973311_bfd337c64c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Matches the start of every action and broadcast name above, but not the extra keys.
   */
  public static String getActionPrefix() {
    return "com.elrizo.TigerShroffSongs.Audioplayer_1582973311_bfd337c64c.PlaylistManager.";
  }

  static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist p) {
    Audioplayer_1582973311_bfd337c64c_PlaylistManager.loadedPlaylist = p;
  }

  static boolean isExpanding(ContextWrapper context) {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as loading, and below as saving, because an expand may end by saving the
   * result.
   */
  static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  public Audioplayer_1582973311_bfd337c64c_PlaylistManager() {
      // The name passed here names the worker thread that runs onHandleIntent.
      super("Audioplayer_1582973311_bfd337c64c_PlaylistManager");
  }

  @Override
  public void onCreate() {
      super.onCreate();
      // Every broadcast method uses this manager, so none can run before onCreate.
      broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
      // A loader used for saving is left alone, so a write in progress is not cut off; this works
      // because savePlaylist sets SAVING before it creates the writer.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
          loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
          expander.cancel();
      }
      super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
      if (intent != null) {
          final String action = intent.getAction();
          if (ACTION_LOAD.equals(action)) {
              setStatus(PlaylistStatus.LOADING);

              final String filename = intent.getStringExtra(EXTRA_FILENAME);
              // A zero extra, as createLoadIntent sends, accepts any age; a missing one means one
              // day.
              long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
              if (filename == null || "".equals(filename)) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
              } else {
                  final Playlist playlist = loadPlaylist(filename, maxAge);
                  // Cancellation wins over the result, so a playlist read just before a CANCEL is
                  // reported as CANCELLED_LOADING even though AudioService has already received
                  // it.
                  if (cancelled
                      || (loader != null && loader.isCancelled())
                      || (expander != null && expander.isCancelled())) {
                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                      broadcastError(filename, null);
                  } else if (playlist != null) {
                      broadcastPlaylistLoaded(filename, playlist);
                  } else {
                      // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                      broadcastPlaylistNotLoaded(filename, status);
                  }
              }
          } else if (ACTION_EXPAND.equals(action)) {
              setStatus(PlaylistStatus.EXPANDING);

              // Expansion starts from the shared playlist, so a load or setLoadedPlaylist must
              // come first.
              Playlist playlistToBeExpanded = getLoadedPlaylist();
              Playlist expandedPlaylist = null;

              if (playlistToBeExpanded == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
              } else {
                  // The id is kept before expansion so every later broadcast names the source
                  // playlist.
                  String playlistId = playlistToBeExpanded.id;
                  // A missing resource id arrives as 0.
                  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  String filename = intent.getStringExtra(EXTRA_FILENAME);
                  // An empty filename turns off saving; a null one passes this test, and
                  // savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
                  boolean saveAfterExpanding = ((!"".equals(filename))
                      && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                  if (cancelled) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlistToBeExpanded.id);
                  } else if (playlistToBeExpanded != null) {
                      Resources resources = getResources();
                      if (resources != null) {
                          expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.title);
                          if (expander != null) {
                              String[] files = resources.getStringArray(filesResId);
                              String[] titles = resources.getStringArray(titlesResId);
                              String[] descriptions = resources.getStringArray(descriptionsResId);
                              String[] trackTypes = resources.getStringArray(trackTypesResId);
                              // The expander is built from id and title only, so the other
                              // metadata is copied from the source.
                              expander.location = playlistToBeExpanded.location;
                              expander.creator = playlistToBeExpanded.creator;
                              expander.info = playlistToBeExpanded.info;
                              expander.image = playlistToBeExpanded.image;
                              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                          }
                      }
                  }

                  // A cancel seen after building wins over a built playlist.
                  if (expander != null && expander.isCancelled()) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlistId);
                  } else if (expandedPlaylist != null) {
                      setStatus(PlaylistStatus.EXPANDED);
                      // AudioService is told first, then the broadcast makes the expanded playlist
                      // the shared one, then the optional save runs on this thread, so SAVED or
                      // ERROR_SAVING becomes the final status.
                      AudioService.onPlaylistExpanded(expandedPlaylist);
                      broadcastPlaylistExpanded(playlistId, expandedPlaylist);
                      if (saveAfterExpanding) {
                          savePlaylist(expandedPlaylist, filename);
                      }
                  } else {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, playlistId);
                  }
              }
          } else if (ACTION_SAVE.equals(action)) {
              setStatus(PlaylistStatus.SAVING);

              // Saves whatever playlist is shared at this moment, loaded or expanded.
              final Playlist playlistToSave = getLoadedPlaylist();

              final String filename = intent.getStringExtra(EXTRA_FILENAME);
              savePlaylist(playlistToSave, filename);
          } else if (ACTION_CANCEL.equals(action)) {
              // cancelling is handled in onStartCommand
          }
      }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
          final String action = intent.getAction();
          // This runs on the main thread before the intent is queued, so it can reach a load or
          // expand that the worker is still running; the CANCEL intent is still passed on and
          // onHandleIntent ignores it.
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

      return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Each status change is written through at once, so readStatus in another component sees it
   * after this returns.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
      status = playlistStatus;
      saveStatus(KEY_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus playlistStatus) {
      SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
      if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putString(key, playlistStatus.name());
              // commit writes synchronously, which is acceptable here because every caller runs on
              // the worker thread.
              editor.commit();
          }
      }
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
      if (playlist != null) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Storing the playlist here makes a successful load the source for later expand and save
        // intents.
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
      }
  }

  private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus notLoadedStatus) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status travels as its enum name, so receivers turn it back with valueOf.
      intent.putExtra(EXTRA_STATUS, notLoadedStatus.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(String playlistId, Playlist expandedPlaylist) {
      if (expandedPlaylist != null) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(expandedPlaylist);
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
      }
  }

  private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The broadcast carries the current status field, so callers set the error status before
      // calling; filename and id are added only when not null.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
    	  intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
          intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
  }

  private void savePlaylist(Playlist playlistToSave, String filename) {
      if (playlistToSave == null || filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
      } else {
          setStatus(PlaylistStatus.SAVING);
          // The loader field now holds a writer, which onDestroy skips because the status is
          // SAVING.
          loader = new Playlist.PlaylistFile(playlistToSave);
          if (loader != null) {
              try {
                  // Any IOException from the write, a missing file included, ends as ERROR_SAVING
                  // with an error broadcast.
                  loader.write(this, filename);
                  setStatus(PlaylistStatus.SAVED);
                  broadcastPlaylistSaved(filename);
              } catch (IOException e) {
                  e.printStackTrace();
                  setStatus(PlaylistStatus.ERROR_SAVING);
                  broadcastError(filename, null);
              }
          }
      }
  }
}
