/*
 * Drives the playlist manager service through ServiceHost with start intents and checks the local
 * broadcasts it sends back. Each test sets the static current playlist and runs save, load, expand
 * or cancel actions. It then asserts on the broadcast action, the STATUS, PLAYLIST_ID and FILENAME
 * extras, the stored status, and the static playlists of the manager and AudioService. Those
 * statics outlive a test, so reset clears them before each one, and stop destroys the services the
 * host created.
 */
package ixrilin.unnikrishnan.songs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are sent as P + "action.NAME", and broadcasts come back as P + "broadcast.NAME".
     */
    private static final String P = Audioplayer_1593062371_cf158d89a3_PlaylistManager.getActionPrefix();
    /**
     * The extra keys are spelled out literally rather than taken from the manager, so the test
     * also pins their exact names.
     */
    private static final String X = "ixrilin.unnikrishnan.songs.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Registered when the test instance is built, before any start, so every broadcast of these
     * five kinds is caught in arrival order; run reads the entries that follow a start.
     */
    private final List<Intent> got = host.record(P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED",
            P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED", P + "broadcast.ERROR");

    @Before
    public void reset() {
        // Playlists left over from another test would let a load assertion pass or fail for the
        // wrong reason.
        setCurrent(null);
        AudioService.playlist = null;
    }

    @After
    public void stop() {
        host.stopAll();
    }

    @Test
    public void savedPlaylistLoadsBackAsCurrentAndGoesToAudioService() {
        // With one track, the save and load round trip covers a track's fields as well as the
        // header.
        Playlist saved = playlist(true);
        setCurrent(saved);
        Intent done = run(action("SAVE").putExtra(X + "FILENAME", "list"));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", done.getAction());
        assertEquals("list", done.getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist shows that the load itself sets it.
        setCurrent(null);
        done = run(load("list"));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", done.getAction());
        assertEquals("pl-1", done.getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = current();
        // Comparing the describe text requires every header field and track field to survive the
        // file round trip.
        assertEquals(describe(saved), describe(loaded));
        assertSame(loaded, AudioService.playlist);
        // The stored status moves from SAVED after the save to FRESH after a successful load.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandMakesTheResourceTracksCurrentUnderTheSameHeaderAndSavesThem() throws Exception {
        // This playlist has no tracks, so after expanding it holds exactly the header plus the
        // three tracks from the array resources, in resource order.
        Playlist before = playlist(false);
        setCurrent(before);
        Intent done = run(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "expanded"));
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", done.getAction());
        assertEquals("pl-1", done.getStringExtra(X + "PLAYLIST_ID"));
        Playlist expanded = current();
        assertEquals(describe(before) + "|track1.mp3,Track 1,First track,audio|track2.mp3,Track 2,Second track,audio"
                + "|track3.mp3,Track 3,Third track,audio", describe(expanded));
        assertSame(expanded, AudioService.playlist);

        // SAVE_AFTER_EXPANDING causes a second broadcast after EXPANDED (index 0), so the test
        // waits for it to arrive as index 1.
        assertTrue(host.waitFor(() -> got.size() == 2));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        // Reading the file directly, without the manager, shows that the saved content equals the
        // expanded playlist.
        Playlist.Serializer file = new Playlist.Serializer();
        file.load(app, "expanded");
        assertEquals(describe(expanded), describe(new Playlist(file, app)));
    }

    @Test
    public void failuresEndWithTheirStatus() throws Exception {
        // Nothing is current after reset, so both the save and the expand fail with an ERROR
        // broadcast.
        assertStatus("ERROR", "ERROR_SAVING", run(action("SAVE").putExtra(X + "FILENAME", "list"))); // no playlist
        assertStatus("ERROR", "ERROR_EXPANDING", run(expand()));
        Playlist current = playlist(true);
        setCurrent(current);
        assertStatus("ERROR", "ERROR_SAVING", run(action("SAVE"))); // no file name
        // A missing file and an empty name end differently: the first broadcasts
        // PLAYLIST_NOT_LOADED with NOT_FOUND, the second ERROR with ERROR_LOADING.
        assertStatus("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(load("absent")));
        assertStatus("ERROR", "ERROR_LOADING", run(load("")));
        // The three bytes go into the app's files directory under "cut", where load("cut") looks
        // for them.
        Files.write(app.getFileStreamPath("cut").toPath(), new byte[] {0, 0, 1}); // a file cut short
        assertStatus("PLAYLIST_NOT_LOADED", "ERROR_LOADING", run(load("cut")));

        Playlist.Serializer old = new Playlist.Serializer(current);
        old.save(app, "old");
        // Waits until more than 5 ms have passed since the serializer's timestamp, so a 5 ms
        // MAX_AGE makes the file stale: for example, with a timestamp of 1000, the clock reaches
        // 1006, an age of 6 > 5.
        assertTrue(host.waitFor(() -> System.currentTimeMillis() > old.timestamp + 5));
        assertStatus("PLAYLIST_NOT_LOADED", "STALE", run(load("old").putExtra(X + "MAX_AGE_MILLISECS", 5L)));
        // None of the failures replaced the current playlist or handed a playlist to AudioService.
        assertSame(current, current());
        assertNull(AudioService.playlist);
    }

    @Test
    public void cancelEndsTheRunningLoadAndTheQueuedExpand() throws Exception {
        Playlist current = playlist(true);
        setCurrent(current);
        // The bytes of a valid saved playlist are captured here and later written into the pipe.
        new Playlist.Serializer(current).save(app, "list");
        byte[] list = Files.readAllBytes(app.getFileStreamPath("list").toPath());
        File fifo = app.getFileStreamPath("fifo");
        // mkfifo creates a named pipe; this needs the mkfifo command on the machine running the
        // tests, and exit code 0 is asserted.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());

        Service manager = host.start(load("fifo")); // the host's starts are numbered 1, 2, 3
        // Opening a pipe to write waits for its reader: once open, the load waits for data.
        FutureTask<OutputStream> open = new FutureTask<>(() -> new FileOutputStream(fifo));
        Thread opener = new Thread(open);
        // A daemon thread keeps an open that never completes from holding the JVM alive.
        opener.setDaemon(true);
        opener.start();
        // The open returns only once the load has opened the pipe for reading; closing the stream
        // at the end of the try gives the reader end-of-file after the whole list.
        try (OutputStream pipe = open.get(10, TimeUnit.SECONDS)) {
            // The load is now blocked waiting for data, so the expand and the cancel that follow
            // arrive while it runs.
            assertTrue(Audioplayer_1593062371_cf158d89a3_PlaylistManager.isLoading(app));
            host.start(expand());
            host.start(action("CANCEL"));
            pipe.write(list); // a whole playlist: only the cancel keeps it from loading
        }
        // The worker stops itself with each start's id once handled: 3 is the last.
        assertTrue(host.waitFor(() -> shadowOf(manager).getStopSelfId() == 3));
        // Delivers any broadcast posted after the last pass of waitFor.
        ShadowLooper.idleMainLooper();
        // Two broadcasts only: the load sends no LOADED because it was cancelled, and the cancel
        // action itself sends nothing.
        assertEquals(2, got.size());
        assertStatus("ERROR", "CANCELLED_LOADING", got.get(0));
        assertStatus("ERROR", "CANCELLED_EXPANDING", got.get(1));
        // The expand acted on the current playlist, so its broadcast carries that playlist's id.
        assertEquals("pl-1", got.get(1).getStringExtra(X + "PLAYLIST_ID"));
        // The stored status ends as the later of the two cancellations.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertSame(current, current());
        assertNull(AudioService.playlist);
    }

    /**
     * Builds a playlist with fixed header values; the id "pl-1" is what the broadcasts are checked
     * against.
     */
    private static Playlist playlist(boolean withTrack) {
        Playlist.Expander expander = new Playlist.Expander("pl-1", "Name");
        expander.title = "Title";
        expander.artwork = "art.png";
        expander.description = "About";
        expander.category = "Cat";
        if (withTrack) {
            expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"});
        }
        return expander.build();
    }

    /**
     * Joins the six header fields with '|' and then appends each track as its four fields joined
     * by commas; String.join prints a null field as "null", so nulls compare equal.
     */
    private static String describe(Playlist p) {
        StringBuilder text = new StringBuilder(String.join("|", p.id, p.name, p.title, p.artwork, p.description, p.category));
        for (Playlist.Track t : p.tracks) {
            text.append('|').append(String.join(",", t.file, t.title, t.description, t.type));
        }
        return text.toString();
    }

    /**
     * The explicit component lets ServiceHost find the service class by name.
     */
    private Intent action(String name) {
        return new Intent(P + "action." + name, null, app, Audioplayer_1593062371_cf158d89a3_PlaylistManager.class);
    }

    private Intent load(String file) {
        return Audioplayer_1593062371_cf158d89a3_PlaylistManager.createLoadIntent(app, file);
    }

    private Intent expand() {
        return action("EXPAND").putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Starts the intent and returns the first broadcast it causes. */
    private Intent run(Intent intent) {
        // Remembering the size before the start makes the returned broadcast the first one caused
        // by this start; the assertion fails if none arrives within ten seconds.
        int before = got.size();
        host.start(intent);
        assertTrue(host.waitFor(() -> got.size() > before));
        return got.get(before);
    }

    private static void setCurrent(Playlist playlist) {
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private static Playlist current() {
        return Audioplayer_1593062371_cf158d89a3_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status() {
        return Audioplayer_1593062371_cf158d89a3_PlaylistManager.readStatus(app);
    }

    /**
     * Checks both the broadcast action and its STATUS extra.
     */
    private static void assertStatus(String action, String status, Intent broadcast) {
        assertEquals(P + "broadcast." + action, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(X + "STATUS"));
    }
}
