/*
 * Holds an immutable playlist and two helpers: PlaylistFile saves a playlist as a JSON object in
 * the app's files folder and reads it back in two steps, open then read; PlaylistBuilder assembles
 * one from parallel string arrays. Each helper keeps a volatile state that another thread can set
 * to CANCELLED, making a running open drop its result or a running build stop adding tracks and
 * return null.
 */
package com.dradevan.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * A playlist: its id, name and metadata, and its tracks.
 */
public class Playlist {

    public final String id;
    public final String name;
    public final String author;
    public final String artwork;
    public final String description;
    public final String year;
    public final String uri;
    public final List<AudioItem> tracks;

    public Playlist(String id, String name) {
        this(id, name, null, null, null, null, null, Collections.<AudioItem>emptyList());
    }

    Playlist(String id, String name, String author, String artwork, String description, String year, String uri,
             List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.artwork = artwork;
        this.description = description;
        this.year = year;
        this.uri = uri;
        // The list is wrapped unmodifiable, so tracks can't be changed through this object; build
        // hands in a fresh copy so the builder's own list stays separate.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * A playlist file in the app's files folder, holding the time it was written.
     */
    public static class PlaylistFile {

        public enum LoadState {
            /**
             * Open ends in MISSING, INVALID or DONE unless it was cancelled or the file read
             * threw; write always ends in DONE.
             */
            IDLE, READING, WRITING, DONE, MISSING, INVALID, CANCELLED
        }

        /** Set to CANCELLED to stop a read. */
        public volatile LoadState state = LoadState.IDLE;
        /** When the opened file was written. */
        public long lastModified;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        /** A file to write the playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a file that isn't a playlist leaves this invalid.
         */
        public void open(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                // MISSING is set before throwing so a caller can tell a missing file from an
                // invalid one through isMissing.
                state = LoadState.MISSING;
                throw new FileNotFoundException(file.getPath());
            }
            state = LoadState.READING;
            String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            try {
                JSONObject read = new JSONObject(text);
                // The stamp is read before the cancel check, so lastModified is set even for a
                // cancelled read; a file without a numeric written field falls into INVALID.
                lastModified = read.getLong("written");
                // Only a read that nobody cancelled keeps the parsed object and reaches DONE; a
                // cancelled one leaves json as it was.
                if (state == LoadState.READING) {
                    json = read;
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                state = LoadState.INVALID;
            }
        }

        /**
         * The playlist of the opened file.
         */
        public Playlist read(Context context) throws IOException {
            // Needs a successful open first, since json is set only there. Only id is required:
            // absent metadata becomes null, absent track fields become empty strings, and a
            // missing tracks array or id becomes an IOException.
            try {
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.optString("title"), item.optString("location"),
                            item.optString("description"), item.optString("type")));
                }
                return new Playlist(json.getString("id"), json.optString("name", null), json.optString("author", null),
                        json.optString("artwork", null), json.optString("description", null),
                        json.optString("year", null), json.optString("uri", null), tracks);
            } catch (JSONException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes the playlist into the file, stamped with the time.
         */
        public void write(Context context, String filename) throws IOException {
            state = LoadState.WRITING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("title", track.title).put("location", track.location)
                            .put("description", track.description).put("type", track.type));
                }
                // org.json drops a key put with a null value, so null metadata is left out and
                // reads back as null through optString.
                JSONObject out = new JSONObject().put("written", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("description", playlist.description)
                        .put("year", playlist.year).put("uri", playlist.uri).put("tracks", items);
                File file = context.getFileStreamPath(filename);
                // Writing the whole text to a sibling .tmp file and then renaming it means this
                // method never leaves the target half-written.
                File temp = new File(file.getPath() + ".tmp");
                java.nio.file.Files.write(temp.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // DONE is set even when writing fails, so isWriting is false afterwards either
                // way.
                state = LoadState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isMissing() {
            return state == LoadState.MISSING;
        }

        public boolean isInvalid() {
            return state == LoadState.INVALID;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }

    /**
     * Builds a playlist of tracks from parallel arrays of files, titles, descriptions and types.
     */
    public static class PlaylistBuilder {

        private enum Stage {
            IDLE, ADDING_TRACKS, BUILDING, CANCELLED
        }

        public String author;
        public String artwork;
        public String description;
        public String year;
        public String uri;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile Stage stage = Stage.IDLE;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One track per file, with the title, description and type at the same index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // After cancel, advance refuses and no tracks are added, but the builder is still
            // returned for chaining.
            if (advance(Stage.ADDING_TRACKS)) {
                // The stage is rechecked for each track, so a cancel from another thread stops
                // adding part-way; tracks already added stay.
                for (int i = 0; i < files.length && stage == Stage.ADDING_TRACKS; i++) {
                    tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(types, i)));
                }
            }
            return this;
        }

        /**
         * The playlist, or null once cancelled.
         */
        public Playlist build() {
            if (!advance(Stage.BUILDING)) {
                return null;
            }
            // Copying tracks keeps later addTracks calls on this builder from changing the built
            // playlist.
            Playlist playlist = new Playlist(id, name, author, artwork, description, year, uri,
                    new ArrayList<AudioItem>(tracks));
            // Going back to IDLE allows adding more tracks and building again; if cancel lands
            // after the check above, the playlist is still returned but the stage stays CANCELLED.
            advance(Stage.IDLE);
            return playlist;
        }

        public void cancel() {
            stage = Stage.CANCELLED;
        }

        public boolean isCancelled() {
            return stage == Stage.CANCELLED;
        }

        public boolean isAddingTracks() {
            return stage == Stage.ADDING_TRACKS;
        }

        public boolean isBuilding() {
            return stage == Stage.BUILDING;
        }

        /**
         * Once CANCELLED is seen the stage is left as it is, so addTracks and build stop for good
         * after a cancel.
         */
        private synchronized boolean advance(Stage next) {
            if (stage == Stage.CANCELLED) {
                return false;
            }
            stage = next;
            return true;
        }

        private static String at(String[] values, int index) {
            // Files set the track count: a shorter titles, descriptions or types array yields
            // empty strings here, and extra entries of a longer one are never read.
            return index < values.length ? values[index] : "";
        }
    }

}
