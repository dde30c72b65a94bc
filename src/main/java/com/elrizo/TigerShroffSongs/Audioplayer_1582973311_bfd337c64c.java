/*
 * Each screen asks its playlist manager to load "<class name>.playlist", starts and binds
 * AudioCacheService, and once bound switches that service to "<class name>.cache". The manager
 * answers by broadcast. With no saved playlist, expandPlaylist builds one from the resource
 * arrays; a loaded or expanded one is taken from the manager and drawn. A tap selects a track and
 * fetches it through Fetcher, and its answer plays the track via AudioService; a long press offers
 * cache actions, and cache broadcasts redraw the rows. In this class only the tag read in showInfo
 * leaves the main thread.
 */
package com.elrizo.TigerShroffSongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A song-player screen: the tracks of its playlist in a grid, which play on a tap, a list of cache
 * actions on a long press, and the track info in dialog 2 after dialog 3 asks to wait. The
 * playlist comes through the player's own PlaylistManager; the other three players extend this one
 * and override the members that name their manager.
 */
public class Audioplayer_1582973311_bfd337c64c extends AppCompatActivity {
    /**
     * PLAYERS and PLAYER_TITLES are parallel arrays. Menu item Menu.FIRST + i opens PLAYERS[i]
     * under PLAYER_TITLES[i], so both must keep the same length and order.
     */
    private static final Class<?>[] PLAYERS = {
            Audioplayer_1582973311_bfd337c64c.class, Audioplayer_1582973222_7d6ba61b84.class,
            Audioplayer_1582974145_c81e984f61.class, Audioplayer_1582974240_b88a50089b.class};
    private static final int[] PLAYER_TITLES = {
            R.string.audioplayer_1582973311_bfd337c64c_title, R.string.audioplayer_1582973222_7d6ba61b84_title,
            R.string.audioplayer_1582974145_c81e984f61_title, R.string.audioplayer_1582974240_b88a50089b_title};

    /**
     * titleResId names the screen and a newly built playlist; the four array ids are handed to the
     * manager's EXPAND request.
     */
    private final int titleResId;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;
    /**
     * The class name: the playlist's id, and the name of the player's playlist and cache files.
     */
    private final String playerName = getClass().getSimpleName();

    /**
     * updateInfoText joins these, in this order, into infoText for dialog 2.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoLicence;
    String infoLocation;
    String infoText = "";
    /**
     * True while infoText describes the selected track, so Info shows dialog 2 again at once.
     */
    boolean infoAvailable;
    /**
     * The last fetch's error, shown in place of the selected title.
     */
    String fetchError;

    /**
     * Null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives, and the grid has no
     * rows until then.
     */
    private Playlist playlist;
    /**
     * The last tapped track; Info and Stop are enabled only while it is set.
     */
    private AudioItem selected;
    /**
     * Null until the service connects and again after a disconnect. The adapter, the track actions
     * and showInfo check for it before use.
     */
    private AudioCacheController cacheController;
    /**
     * The running read of track info; its answer is dropped once it is no longer this one.
     */
    private Runnable infoRequest;
    private LocalBroadcastManager broadcastManager;
    private TextView nowPlayingView;
    private Button infoButton;
    private Button stopButton;
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast is unchecked, hence the suppression. Each time the screen connects, the
            // service is switched to this player's own cache file, and the rows are redrawn so
            // they show cache statuses.
            cacheController = ((ServiceBinder<AudioCacheService>) service).getService();
            cacheController.switchFile(playerName + ".cache");
            refreshControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheController = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter holds only this player's prefixed actions, so the four players never
            // react to each other's playlist broadcasts.
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Both answers leave the finished playlist in the manager, so it is read from
                // there rather than from the intent.
                playlist = getCurrentPlaylist();
                refreshControls();
            } else if ((getActionPrefix() + "broadcast.ERROR").equals(action)) {
                Toast.makeText(context, getString(R.string.playlist_error,
                        intent.getStringExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.STATUS")),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any status change, finished download or deletion redraws every row, whichever track
            // it concerns.
            refreshControls();
        }
    };

    public Audioplayer_1582973311_bfd337c64c() {
        // The system creates activities through the no-argument constructor, so each player passes
        // its own ids from there to the protected one.
        this(R.string.audioplayer_1582973311_bfd337c64c_title, R.array.audioplayer_1582973311_bfd337c64c_files,
                R.array.audioplayer_1582973311_bfd337c64c_titles, R.array.audioplayer_1582973311_bfd337c64c_descriptions,
                R.array.audioplayer_1582973311_bfd337c64c_track_types);
    }

    protected Audioplayer_1582973311_bfd337c64c(int titleResId, int filesResId, int titlesResId,
                                                int descriptionsResId, int trackTypesResId) {
        this.titleResId = titleResId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    /**
     * Each of these six hooks names this player's manager; a subclass overrides all of them so
     * none reaches another player's manager.
     */
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582973311_bfd337c64c_PlaylistManager.createLoadIntent(this, filename);
    }

    String getActionPrefix() {
        return Audioplayer_1582973311_bfd337c64c_PlaylistManager.getActionPrefix();
    }

    Class<?> getManagerClass() {
        return Audioplayer_1582973311_bfd337c64c_PlaylistManager.class;
    }

    Playlist getCurrentPlaylist() {
        return Audioplayer_1582973311_bfd337c64c_PlaylistManager.getLoadedPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582973311_bfd337c64c_PlaylistManager.setLoadedPlaylist(playlist);
    }

    boolean isLoading() {
        return Audioplayer_1582973311_bfd337c64c_PlaylistManager.isLoading(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleResId);
        setContentView(R.layout.audioplayer);
        nowPlayingView = findViewById(R.id.now_playing);
        infoButton = findViewById(R.id.info);
        stopButton = findViewById(R.id.stop);
        RecyclerView tracksView = findViewById(R.id.tracks);
        tracksView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracksView.setAdapter(adapter);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfo();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // STOP makes AudioService release its player, drop its notification and end.
                startService(new Intent("com.elrizo.TigerShroffSongs.AudioService.action.STOP", null,
                        Audioplayer_1582973311_bfd337c64c.this, AudioService.class));
            }
        });

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        // Each action is the prefix plus "broadcast." plus the name, for example getActionPrefix()
        // + "broadcast.PLAYLIST_LOADED".
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            playlistFilter.addAction(getActionPrefix() + "broadcast." + broadcast);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are registered before the load request below, so the manager's answer cannot
        // arrive before anyone listens.
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter("com.elrizo.TigerShroffSongs.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.DOWNLOADED");
        cacheFilter.addAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.DELETED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        startService(createLoadIntent(playerName + ".playlist"));
        // Starting the cache service before binding keeps it running after this screen unbinds,
        // until something stops it.
        startService(new Intent("com.elrizo.TigerShroffSongs.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The views exist by now, so this draws an empty grid with disabled buttons until the
        // playlist arrives.
        refreshControls();
    }

    @Override
    protected void onDestroy() {
        // A cancel is sent only when the screen is really finishing and the manager is still busy,
        // so a configuration change leaves the load running.
        if (isFinishing() && isLoading()) {
            startService(new Intent(getActionPrefix() + "action.CANCEL", null, this, getManagerClass()));
        }
        // A tag read still running then finds infoRequest changed and drops its answer.
        clearInfoRequest();
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * With no saved playlist, builds one from the player's resource arrays and saves it.
     */
    private void expandPlaylist() {
        // The manager's current playlist is set to a new one with id playerName and the screen
        // title before EXPAND is sent. The four resource arrays go with the request, and
        // SAVE_AFTER_EXPANDING makes the manager save the result to "<playerName>.playlist", so
        // the next start loads it instead.
        setCurrentPlaylist(new Playlist(playerName, getString(titleResId)));
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this, getManagerClass());
        intent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.FILENAME", playerName + ".playlist");
        intent.putExtra("com.elrizo.TigerShroffSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void select(AudioItem item) {
        selected = item;
        fetchError = null;
        // The info dialog told of the track selected before.
        infoAvailable = false;
        // Dialog 2 gets its message only when created, so the one built for the previous track is
        // dropped and built again with the new text.
        removeDialog(2);
        // A tag read still running for the previous track is dropped when it answers.
        clearInfoRequest();
        // cacheController may still be null here if the service has not connected yet.
        new Fetcher(cacheController).fetch(item, newFetchListener(item));
        refreshControls();
    }

    /**
     * Plays what the fetch found, or shows its error.
     */
    void onTrackFetched(AudioItem item, FetchResult result) {
        if (result.uri != null) {
            // The fetch result's URI becomes the PLAY intent's data. The playlist id lets
            // AudioService put the playlist title in its notification.
            Intent intent = new Intent("com.elrizo.TigerShroffSongs.AudioService.action.PLAY", result.uri, this,
                    AudioService.class);
            intent.putExtra("com.elrizo.TigerShroffSongs.extra.PLAYLIST_ID", playlist == null ? null : playlist.id);
            intent.putExtra("com.elrizo.TigerShroffSongs.extra.TITLE", item.title);
            startService(intent);
        } else {
            // With no URI, fetchError is shown instead of playing.
            Toast.makeText(this, fetchError, Toast.LENGTH_LONG).show();
        }
        refreshControls();
    }

    private void showTrackActions(final AudioItem item) {
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(R.array.track_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Before the service connects, a chosen action does nothing.
                        if (cacheController == null) {
                            return;
                        }
                        // Depends on the order of R.array.track_actions: 0 downloads if needed, 1
                        // cancels, and every other index deletes the cached file.
                        if (which == 0) {
                            cacheController.downloadIfNeeded(item.location);
                        } else if (which == 1) {
                            cacheController.cancelDownload(item.location);
                        } else {
                            cacheController.deleteCachedFile(item.location);
                        }
                        refreshControls();
                    }
                })
                .show();
    }

    /**
     * A downloaded track's tag is read on a worker thread; any other track shows its title and
     * address.
     */
    private void showInfo() {
        // The track is captured now, so a later selection cannot change what this read reports on.
        final AudioItem item = selected;
        if (item == null) {
            return;
        }
        if (infoAvailable) {
            showDialog(2);
            return;
        }
        // Dialog 3 cannot be cancelled, so it stays until the listener or task that handles the
        // answer runs.
        showDialog(3);
        if (cacheController == null || !cacheController.isCachedFile(item.location)) {
            // A track that is not cached, or any track before the service connects, is handled at
            // once on the main thread with no worker.
            newTrackInfoTask(item).run();
            return;
        }
        // The path is looked up here on the main thread, so the worker touches only the file.
        final String path = cacheController.getFilePath(item.location);
        final Handler handler = new Handler(Looper.getMainLooper());
        infoRequest = new Runnable() {
            @Override
            public void run() {
                // Kept as the identity of this read. The posted answer is used only while
                // infoRequest still points to it, and select, onDestroy and a newer showInfo all
                // change infoRequest.
                final Runnable request = this;
                TrackInfo trackInfo = null;
                boolean failed = false;
                try {
                    trackInfo = TrackInfo.read(path);
                } catch (IOException e) {
                    failed = true;
                }
                final TrackInfo result = trackInfo;
                final boolean error = failed;
                // The answer is posted to the main looper because the listener and tasks work with
                // this activity's views and dialogs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (infoRequest != request) {
                            return;
                        }
                        if (error) {
                            newTrackInfoErrorTask().run();
                        } else {
                            newTrackInfoListener(item).onTrackInfo(result);
                        }
                    }
                });
            }
        };
        // THREAD_POOL_EXECUTOR runs reads in parallel instead of queueing them behind other
        // AsyncTasks.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(infoRequest);
    }

    /**
     * These factories are package-visible so a subclass could replace how fetch answers and track
     * info are presented; each one receives this activity.
     */
    Fetcher.FetchResultListener newFetchListener(AudioItem item) {
        return new TrackFetchListener(this, item);
    }

    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoDialogListener(this, item);
    }

    Runnable newTrackInfoTask(AudioItem item) {
        return new TrackLocationDialogTask(this, item);
    }

    Runnable newTrackInfoErrorTask() {
        return new TrackInfoErrorToastTask(this);
    }

    void clearInfoRequest() {
        infoRequest = null;
    }

    /**
     * Joins the non-empty info fields, one a line.
     */
    void updateInfoText() {
        // Null and empty fields are skipped, so a title of "Song", an empty artist and an album of
        // "Album" give "Song\nAlbum".
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoLicence, infoLocation}) {
            if (field != null && field.length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(field);
            }
        }
        infoText = text.toString();
    }

    void refreshControls() {
        // A fetch error wins over the selected title. notifyDataSetChanged rebinds every row, so
        // cache statuses shown there are current.
        nowPlayingView.setText(fetchError != null ? fetchError : selected != null ? selected.title : "");
        infoButton.setEnabled(selected != null);
        stopButton.setEnabled(selected != null);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 takes infoText once when built, which is why select removes it. Dialog 3 cannot
        // be cancelled with the back key, and any other id goes to the superclass.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < PLAYERS.length; i++) {
            menu.add(Menu.NONE, Menu.FIRST + i, Menu.NONE, PLAYER_TITLES[i]);
        }
        // Settings takes the id right after the players, Menu.FIRST + 4 with four players.
        menu.add(Menu.NONE, Menu.FIRST + PLAYERS.length, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For example, Menu.FIRST + 2 gives index 2 and opens PLAYERS[2], while index 4 equals
        // PLAYERS.length and opens the settings.
        int index = item.getItemId() - Menu.FIRST;
        if (index >= 0 && index < PLAYERS.length) {
            startActivity(new Intent(this, PLAYERS[index]));
            return true;
        } else if (index == PLAYERS.length) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One row a track: its title, and its cache status or, while it has none, its description.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public int getItemCount() {
            // Zero rows until the playlist arrives, so onBindViewHolder never sees a null
            // playlist.
            return playlist == null ? 0 : playlist.tracks.size();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = playlist.tracks.get(position);
            CacheItem cacheItem = cacheController == null ? null : cacheController.getItem(item.location);
            holder.title.setText(item.title);
            if (cacheItem == null || cacheItem.status == CacheItem.Status.READY) {
                holder.status.setText(item.description);
            } else {
                // The status text is picked by enum ordinal, so R.array.cache_status must list one
                // string per Status constant in declaration order.
                holder.status.setText(getResources().getStringArray(R.array.cache_status)[cacheItem.status.ordinal()]);
            }
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            status = view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A holder can be without a position while the list is being updated, so such taps are
            // ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                select(playlist.tracks.get(getAdapterPosition()));
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                showTrackActions(playlist.tracks.get(getAdapterPosition()));
            }
            // Returning true consumes the long press, so it is not also handled as a tap.
            return true;
        }
    }
}
