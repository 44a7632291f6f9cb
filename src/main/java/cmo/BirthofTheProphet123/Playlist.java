/*
 * Holds a playlist's details and its tracks as parallel arrays: index i of fileNames, titles,
 * descriptions and trackTypes describes one track. PlaylistFile moves a playlist to and from a
 * JSON file in app storage. It tracks its progress in a volatile state that another thread may set
 * to CANCELLED. PlaylistExpander gathers track arrays through addTracks and then makes a new
 * Playlist from them in build. It honours a cancel that arrives before or during the build.
 */
package cmo.BirthofTheProphet123;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A playlist: its details and its tracks, as four arrays of one length.
 */
public class Playlist {

    public final String id;
    public final String title;
    public String basePath;
    public String creator;
    public String description;
    public String imageName;
    /**
     * Empty rather than null, so a new playlist has zero tracks and the arrays can be read without
     * null checks.
     */
    public String[] fileNames = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves it to, an app-private file. Setting state to
     * CANCELLED from another thread stops a load or save, which then stays CANCELLED.
     */
    public static class PlaylistFile {

        /**
         * load and save set only the lower-case states. CANCELLED is set only from outside, and
         * end never replaces it.
         */
        public enum FileState { idle, loading, saving, done, failed, CANCELLED }

        public volatile FileState state = FileState.idle;
        // When the playlist was saved, as written in the file
        public long savedTimeMillis;
        // The file's own modification time
        public long lastModified;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String name) throws IOException {
            state = FileState.loading;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The stream and the modification time both come from the app's private files
            // directory under the same name. A missing file throws FileNotFoundException, an
            // IOException, so the state becomes failed.
            try (InputStream in = context.openFileInput(name)) {
                lastModified = context.getFileStreamPath(name).lastModified();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until end of stream. A cancel is checked after each read,
                // so the copy stops at the next chunk boundary.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, count);
                // A cancelled load returns without parsing. It keeps the earlier playlist and
                // leaves the state at CANCELLED, since end is not called.
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, the four track arrays and savedTimeMillis are required and throw
                // JSONException when missing; the other details fall back to null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.basePath = json.optString("basePath", null);
                loaded.creator = json.optString("creator", null);
                loaded.description = json.optString("description", null);
                loaded.imageName = json.optString("imageName", null);
                loaded.fileNames = toArray(json.getJSONArray("fileNames"));
                loaded.titles = toArray(json.getJSONArray("titles"));
                loaded.descriptions = toArray(json.getJSONArray("descriptions"));
                loaded.trackTypes = toArray(json.getJSONArray("trackTypes"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                // The loaded playlist replaces the held one only once every field has parsed.
                playlist = loaded;
            } catch (IOException e) {
                end(FileState.failed);
                throw e;
            } catch (JSONException e) {
                end(FileState.failed);
                // Bad JSON is reported as an IOException, so callers handle one exception type.
                throw new IOException("Not a saved playlist: " + name, e);
            }
            end(FileState.done);
        }

        public void save(Context context, String name) throws IOException {
            state = FileState.saving;
            try {
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("basePath", playlist.basePath)
                        .put("creator", playlist.creator)
                        .put("description", playlist.description)
                        .put("imageName", playlist.imageName)
                        .put("fileNames", new JSONArray(Arrays.asList(playlist.fileNames)))
                        .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                        .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                        .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)))
                        .put("savedTimeMillis", System.currentTimeMillis());
                // Cancel is checked once, after the JSON is built and before the file is opened. A
                // later cancel does not stop the write, but end still leaves the state CANCELLED.
                if (isCancelled())
                    return;
                // MODE_PRIVATE replaces any earlier file of that name rather than appending.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (IOException e) {
                end(FileState.failed);
                throw e;
            } catch (JSONException e) {
                end(FileState.failed);
                throw new IOException(e);
            }
            end(FileState.done);
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isLoading() {
            return state == FileState.loading;
        }

        public boolean isSaving() {
            return state == FileState.saving;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.failed;
        }

        // A cancel set from another thread is kept
        private synchronized void end(FileState endState) {
            // Example: a save that finishes after a cancel leaves the state CANCELLED rather than
            // done, so isCancelled stays true for the caller.
            if (!isCancelled())
                state = endState;
        }

        /**
         * Copies a JSON array into a String array of the same length, element by element.
         */
        private static String[] toArray(JSONArray array) throws JSONException {
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = array.getString(i);
            return strings;
        }
    }

    /**
     * Builds a new playlist from the tracks it holds and the tracks added to them.
     */
    public static class PlaylistExpander {

        public String basePath;
        public String creator;
        public String description;
        public String imageName;
        public String[] fileNames;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private final String id;
        private final String title;
        /**
         * pending starts true and drops on the first addTracks or build. running is true from
         * addTracks until a build finishes.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        /**
         * Volatile so that build sees a cancel made from another thread.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends the given tracks to those the expander holds. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            pending = false;
            running = true;
            // A null or empty argument adds nothing, and a null held array counts as empty. The
            // caller keeps the four arrays aligned by passing arrays of equal length.
            this.fileNames = append(this.fileNames, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        /** @return the new playlist, or null once cancelled */
        public Playlist build() {
            pending = false;
            try {
                // Cancel is checked both before and after copying, so a cancel during the build
                // also yields null.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(id, title);
                playlist.basePath = basePath;
                playlist.creator = creator;
                playlist.description = description;
                playlist.imageName = imageName;
                // Appending null copies the held array into a new one, so later addTracks calls do
                // not change a built playlist; a null held array gives an empty one.
                playlist.fileNames = append(fileNames, null);
                playlist.titles = append(titles, null);
                playlist.descriptions = append(descriptions, null);
                playlist.trackTypes = append(trackTypes, null);
                return cancelled ? null : playlist;
            } finally {
                // Runs on every exit, including the cancelled returns.
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isStarted() {
            return !pending;
        }

        /**
         * Concatenates into a fresh array, treating null as empty. Example: a first array of
         * length 2 and a second of length 3 give a length-5 array, with the second starting at
         * index 2. Two nulls give a length-0 array.
         */
        private static String[] append(String[] first, String[] second) {
            int firstLength = first != null ? first.length : 0;
            int secondLength = second != null ? second.length : 0;
            String[] all = new String[firstLength + secondLength];
            if (firstLength > 0)
                System.arraycopy(first, 0, all, 0, firstLength);
            if (secondLength > 0)
                System.arraycopy(second, 0, all, firstLength, secondLength);
            return all;
        }
    }
}
