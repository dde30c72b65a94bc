/*
 * Models a playlist and the two ways a manager obtains one. PlaylistFile reads or writes it as
 * UTF-8 JSON in an app-private file, and PlaylistExpander builds it from parallel resource arrays.
 * Both keep a volatile FileState that moves from PENDING to RUNNING and ends in DONE, FAILED or
 * CANCELLED. Both poll that state for CANCELLED as they work, so a manager on another thread can
 * stop them between chunks or tracks. A finished PlaylistFile yields its Playlist through
 * toPlaylist, and an expander through build.
 */
package com.elrizo.TigerShroffSongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A player's playlist: its id, title, the details the playlist managers copy along, and its tracks.
 */
public class Playlist {
    final String id;
    final String title;
    String location;
    String creator;
    String info;
    String image;
    /**
     * The list reference is fixed but its contents are not; readers and expanders fill it after
     * construction.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A playlist in an app-private file, as JSON with the time it was written. The manager that
     * runs a read or write can cancel it from another thread through state.
     */
    static class PlaylistFile {
        enum FileState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * The state is package-visible and volatile, so a manager on another thread can set
         * CANCELLED and the read loop sees it at its next chunk.
         */
        volatile FileState state = FileState.PENDING;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. Content that is not a playlist ends in
         * FAILED, and a cancel during the read ends it in CANCELLED, both without an exception.
         */
        void read(Context context, String name) throws IOException {
            // A read cancelled before it starts leaves the state CANCELLED and touches no file.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Stopping here leaves the state CANCELLED and the playlist unset, and no
                    // exception reaches the caller.
                    if (isCancelled()) {
                        return;
                    }
                    content.write(buffer, 0, count);
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
                Playlist result = new Playlist(json.getString("id"), json.getString("title"));
                // Missing optional fields come back null. The id, title and tracks are required,
                // as are a location and a title for each track, and any missing one throws
                // JSONException.
                result.location = json.optString("location", null);
                result.creator = json.optString("creator", null);
                result.info = json.optString("info", null);
                result.image = json.optString("image", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.getString("location"), track.getString("title"),
                            track.optString("description", ""), track.optString("type", "")));
                }
                // The timestamp is required too and is read after the tracks, so a file without it
                // fails with the playlist still unset.
                timestamp = json.getLong("timestamp");
                playlist = result;
                // The parsed playlist is kept even when a cancel arrived during parsing, but the
                // state then stays CANCELLED rather than DONE.
                if (!isCancelled()) {
                    state = FileState.DONE;
                }
            } catch (JSONException e) {
                // Bad content is not rethrown, so callers must check hasFailed after a read that
                // returned normally.
                state = FileState.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        void write(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE replaces any earlier content of the file.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // putOpt skips null fields, so they are absent from the file and read back as
                // null.
                json.putOpt("location", playlist.location);
                json.putOpt("creator", playlist.creator);
                json.putOpt("info", playlist.info);
                json.putOpt("image", playlist.image);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("location", item.location);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = FileState.DONE;
            } catch (JSONException | IOException e) {
                state = FileState.FAILED;
                // A JSONException reaches the caller wrapped in an IOException, so one catch
                // covers both.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        Playlist toPlaylist(Context context) {
            // For a PlaylistFile made without a playlist, this is null until a read has parsed
            // one.
            return playlist;
        }

        boolean isPending() {
            return state == FileState.PENDING;
        }

        boolean isRunning() {
            return state == FileState.RUNNING;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        boolean hasFailed() {
            return state == FileState.FAILED;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track addresses, titles, descriptions and types.
     * A manager can cancel it from another thread.
     */
    static class PlaylistExpander {
        private final String id;
        private final String title;
        String location;
        String creator;
        String info;
        String image;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel that came before this call is kept and not overwritten by RUNNING.
            if (!isCancelled()) {
                state = PlaylistFile.FileState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // titles, descriptions and trackTypes are indexed by the same i, so each must be
                // at least as long as files.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.location = location;
            playlist.creator = creator;
            playlist.info = info;
            playlist.image = image;
            // The tracks are copied into the new playlist's list, so a later addTracks does not
            // change a playlist already built.
            playlist.tracks.addAll(tracks);
            // A cancel after build only changes the state; the returned playlist stays valid.
            state = PlaylistFile.FileState.DONE;
            return playlist;
        }

        void cancel() {
            state = PlaylistFile.FileState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistFile.FileState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistFile.FileState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.FileState.RUNNING;
        }
    }
}
