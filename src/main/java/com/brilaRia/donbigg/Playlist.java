/*
 * Holds a playlist's fields and tracks, plus two helpers that produce one: a loader that reads or
 * writes it as one JSON object in a private app file, and an expander that fills tracks from
 * parallel string arrays before build copies them out. Each helper keeps a volatile state that may
 * be set to CANCELLED from another thread. Their loops check it between tracks and stop early, and
 * a cancel keeps the final state from becoming DONE. createPlaylist gives back what load read, and
 * save needs a loader built around a playlist.
 */
package com.brilaRia.donbigg;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its fields and its tracks.
 */
class Playlist {
    /**
     * Required in a saved file: load fails when the id is missing, while every other field falls
     * back to an empty string or zero.
     */
    String id;
    String name;
    String imageUrl;
    String author;
    String description;
    String location;
    String category;
    String genre;
    String sourceDir;
    String options;
    int flags;
    int mode;
    /**
     * Starts as an empty mutable list; build hands an expander's list on to the new playlist
     * rather than copying it.
     */
    List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files. The file holds
     * the time it was saved, the playlist's fields and its tracks. A cancel sets state from
     * another thread, so loading looks at it as it goes.
     */
    static class PlaylistLoader {
        /**
         * A loader starts at PENDING, and load moves only a PENDING loader to LOADING, so a
         * CANCELLED set beforehand survives and the track loop then skips every track.
         */
        enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        /** The time the loaded playlist was saved, in milliseconds. */
        long timestamp;
        /**
         * Set by the constructor for saving, or replaced by load only after the whole object
         * parses, timestamp included; a failed load leaves the earlier value in place.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the loader failed.
         */
        void load(Context context, String fileName) throws IOException {
            if (state == LoadState.PENDING) state = LoadState.LOADING;
            // A missing or unreadable file throws here before any JSON work, which leaves the
            // state at LOADING.
            String text = StorageHelper.readText(context.openFileInput(fileName));
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name"));
                loaded.imageUrl = json.optString("imageUrl");
                loaded.author = json.optString("author");
                loaded.description = json.optString("description");
                loaded.location = json.optString("location");
                loaded.category = json.optString("category");
                loaded.genre = json.optString("genre");
                loaded.sourceDir = json.optString("sourceDir");
                loaded.options = json.optString("options");
                loaded.flags = json.optInt("flags");
                loaded.mode = json.optInt("mode");
                // A missing or non-array tracks entry throws JSONException, so the whole load ends
                // FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                // Checking for a cancel on each step lets a long track list stop early; the partly
                // filled playlist is still stored below.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title"), track.optString("path"),
                            track.optString("description"), track.optString("trackType"));
                    item.imageUrl = track.optString("imageUrl");
                    loaded.tracks.add(item);
                }
                // Read after the tracks, so a file without its timestamp fails even though its
                // tracks parsed, and the playlist field is not replaced.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // A cancel that arrived during parsing stays CANCELLED instead of being
                // overwritten with DONE.
                if (!isCancelled()) state = LoadState.DONE;
            } catch (JSONException e) {
                if (!isCancelled()) state = LoadState.FAILED;
            }
        }

        /** The playlist that load read. */
        Playlist createPlaylist(Context context) {
            // Returns null for a loader built without a playlist whose load has not succeeded; the
            // context is not used.
            return playlist;
        }

        /** Writes the playlist with the time now. */
        void save(Context context, String fileName) throws IOException {
            // Unlike load, save sets SAVING from any state, a cancelled one included.
            state = LoadState.SAVING;
            JSONObject json = new JSONObject();
            try {
                // JSONObject.put with a null value leaves that key out, so a null field comes back
                // from load as an empty string through optString.
                json.put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .put("name", playlist.name).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("location", playlist.location).put("category", playlist.category)
                        .put("genre", playlist.genre).put("sourceDir", playlist.sourceDir)
                        .put("options", playlist.options).put("flags", playlist.flags)
                        .put("mode", playlist.mode);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("imageUrl", item.imageUrl)
                            .put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                // Wrapped so that save reports every failure as an IOException; on this path the
                // state is left at SAVING.
                throw new IOException(e);
            }
            // The file is opened only after the whole object is built, so a JSON failure never
            // truncates an existing file.
            StorageHelper.writeText(context.openFileOutput(fileName, Context.MODE_PRIVATE), json.toString());
            state = LoadState.DONE;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isLoading() {
            return state == LoadState.LOADING;
        }

        boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }

    /**
     * Builds a playlist from its fields and the tracks of four parallel string arrays. Its tracks
     * start empty unless given.
     */
    static class PlaylistExpander extends Playlist {
        /**
         * Separate from any loader's state; it only reuses the loader's enum.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * titles, descriptions and trackTypes must each have at least files.length entries, or the
         * indexing throws. Tracks are appended to any already present, so two calls add them
         * twice. Example: three files with no cancel add three items and move the state from
         * PENDING to LOADING.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoadState.PENDING) state = PlaylistLoader.LoadState.LOADING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        Playlist build() {
            if (isCancelled()) return null;
            // Marks DONE before copying, so a cancel that comes later does not touch the returned
            // playlist.
            state = PlaylistLoader.LoadState.DONE;
            Playlist playlist = new Playlist(id, name);
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.description = description;
            playlist.location = location;
            playlist.category = category;
            playlist.genre = genre;
            playlist.sourceDir = sourceDir;
            playlist.options = options;
            playlist.flags = flags;
            playlist.mode = mode;
            // The list itself is shared, so tracks added to the expander afterwards also show up
            // in the built playlist.
            playlist.tracks = tracks;
            return playlist;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.LOADING;
        }

        void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }
    }
}
