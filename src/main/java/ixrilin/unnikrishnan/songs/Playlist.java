/*
 * A playlist header and an ordered list of immutable tracks, with two builders. Serializer saves a
 * playlist and its save time to an app file and loads one back; Expander assembles one from
 * parallel arrays. Both builders carry a volatile state that another thread may set to CANCELLED.
 * load checks it before and while reading; build checks it before it starts.
 */
package ixrilin.unnikrishnan.songs;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks.
 */
public class Playlist {

    /**
     * All fields are final, so playlists can share Track objects.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String title;
    public String artwork;
    public String description;
    public String category;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist from what the serializer loaded.
     */
    public Playlist(Serializer serializer, Context context) {
        this(serializer.playlist.id, serializer.playlist.name);
        copyHeader(serializer.playlist);
        // The same Track objects are added, not copies; the serializer's playlist and this one
        // keep separate lists.
        tracks.addAll(serializer.playlist.tracks);
    }

    private void copyHeader(Playlist from) {
        title = from.title;
        artwork = from.artwork;
        description = from.description;
        category = from.category;
    }

    /**
     * Writes a playlist, with the time it was saved, to an app file, and reads it back.
     */
    public static class Serializer {

        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        /**
         * Cancelling means setting this field to CANCELLED from another thread; load reads it
         * through isCancelled.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public Serializer() {
            playlist = new Playlist("", "");
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; stops, cancelled, between
         * tracks.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled serializer does not open the file and keeps the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                // The layout matches save: a long timestamp; six header strings (id, name, title,
                // artwork, description, category); an int track count; then four strings per
                // track.
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read is the id and
                // the second the name, in the order save wrote them; the same holds for a track's
                // four fields.
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.title = in.readUTF();
                loaded.artwork = in.readUTF();
                loaded.description = in.readUTF();
                loaded.category = in.readUTF();
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // When cancelled mid-read, the partly read playlist is dropped and the held one
                // stays, though timestamp already holds the file's value.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = State.FINISHED;
                }
            } catch (FileNotFoundException e) {
                // Rethrown ahead of the general branch so that a missing file is not marked
                // FAILED; state stays RUNNING.
                throw e;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Taken before writing, so a failed save still changes timestamp.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(timestamp);
                for (String value : new String[]{playlist.id, playlist.name, playlist.title,
                        playlist.artwork, playlist.description, playlist.category}) {
                    writeString(out, value);
                }
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    writeString(out, track.file);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
                // Set before the stream closes; a failure while closing still reaches the catch
                // and turns this to FAILED.
                state = State.FINISHED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // writeUTF throws NullPointerException on null, so null fields are written, and later
            // loaded, as empty strings.
            out.writeUTF(value == null ? "" : value);
        }
    }

    /**
     * Builds a playlist from a header and four parallel arrays, one entry per track.
     */
    public static class Expander {

        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public volatile State state = State.PENDING;
        public String title;
        public String artwork;
        public String description;
        public String category;
        private final Playlist playlist;

        public Expander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // files sets the count: a shorter other array throws ArrayIndexOutOfBoundsException,
            // and a longer one has its extra entries ignored; for example, two files and three
            // titles keep only the first two titles.
            for (int i = 0; i < files.length; i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null when cancelled before it ran.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            playlist.title = title;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            // A cancel that lands between the two checks leaves state CANCELLED, but the playlist
            // is still returned.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            // Always the same Playlist object, so a later addTracks or build changes a playlist
            // already handed out.
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
