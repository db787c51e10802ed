/*
 * Robolectric tests start FileDownloader through a ServiceHost, which records the downloader's
 * broadcasts into got in the order they arrive. Most tests fetch random files that AudioHost
 * serves from a temporary folder. A JDK HttpServer paced by a Semaphore stands in for a slow
 * transfer, and a raw socket stands in for a response cut short. run starts one request and
 * returns the broadcast that ends it, while of filters the record by action. The tests cover
 * progress spacing, a target given as a file or a folder, cancellation matched by URL and
 * timestamp, refused requests, and cleanup after a broken transfer.
 */
package ixrilin.unnikrishnan.songs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String X = "ixrilin.unnikrishnan.songs.extra.";
    private static final String B = "ixrilin.unnikrishnan.songs.FileDownloader.broadcast.";
    /**
     * 2 MiB, which is 2097152 bytes, the smallest gap between progress reports.
     */
    private static final int MIB2 = 2 << 20;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Recording starts at construction, before any test starts the service.
     */
    private final List<Intent> got = host.record(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "CANCELLED", B + "ERROR");
    private File served;
    private AudioHost web;

    @Before
    public void serve() throws IOException {
        served = tmp.newFolder("web");
        web = new AudioHost(served);
    }

    @After
    public void stop() {
        host.stopAll();
        web.stop();
    }

    @Test
    public void downloadsUrlToFileWithProgressEveryFivePercent() throws Exception {
        File src = serve("big.bin", 42 << 20); // 5% of 42 MiB is above the 2 MiB floor
        File to = tmp.newFile("big.bin"); // exists: OVERWRITE defaults to true
        // The TIMESTAMP is echoed on every broadcast of this transfer, as the last check confirms.
        Intent done = run(download(web.url("big.bin"), to.getPath()).putExtra(X + "TIMESTAMP", 42L));

        assertEquals(B + "DOWNLOADED", done.getAction());
        assertEquals(to.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        // Files.mismatch returns -1 only when the two files have identical contents.
        assertEquals(-1, Files.mismatch(src.toPath(), to.toPath()));
        assertEquals(B + "DOWNLOADING", got.get(0).getAction());
        List<Intent> progress = of("PROGRESS");
        assertTrue(progress.size() > 10);
        // For 42 MiB (44040192 bytes), the interval is 2202009 bytes. Each report must come at
        // least that far past the previous one and less than 8192 bytes beyond it.
        long interval = (long) (0.05 * src.length()), last = 0;
        for (Intent p : progress) {
            long bytes = p.getLongExtra(X + "PROGRESS_BYTES", -1);
            assertTrue(bytes - last >= interval && bytes - last < interval + 8192);
            assertEquals(src.length(), p.getLongExtra(X + "TOTAL_BYTES", -1));
            last = bytes;
        }
        got.forEach(b -> assertEquals(42L, b.getLongExtra(X + "TIMESTAMP", 0)));
    }

    @Test
    public void downloadsIntoAFolderUnderTheUrlsFileName() throws Exception {
        File dir = tmp.newFolder("cache");
        // Both downloads go to the same folder, and each file is named after the last segment of
        // its URL.
        for (String name : new String[] {"one.wav", "two.wav"}) {
            File src = serve(name, 5000);
            Intent done = run(download(web.url(name), dir.getPath()));
            File to = new File(dir, name);
            assertEquals(to.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
            assertEquals(-1, Files.mismatch(src.toPath(), to.toPath()));
        }
    }

    @Test
    public void cancelStopsOnlyTheTransferItIsFor() throws Exception {
        Semaphore more = new Semaphore(0); // the server sends 2 MiB, then 2 MiB more per permit
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The response announces 8 MiB in total.
            exchange.sendResponseHeaders(200, 4L * MIB2);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 2 MiB chunk is sent at once. Each later chunk waits up to 10 seconds
                // for a permit, and without one the loop ends and the response comes up short.
                for (int i = 0; i < 4 && (i == 0 || more.tryAcquire(10, TimeUnit.SECONDS)); i++) {
                    out.write(new byte[MIB2]);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) { // the client went away
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.bin";
            File to = new File(tmp.getRoot(), "slow.bin");
            // The transfer carries timestamp 200, which a cancel must match before it takes
            // effect.
            Service downloader = host.start(download(url, to.getPath()).putExtra(X + "TIMESTAMP", 200L));
            // The first report comes once the first 2 MiB chunk has arrived.
            assertTrue(host.waitFor(() -> of("PROGRESS").size() == 1));
            host.start(cancel(url).putExtra(X + "TIMESTAMP", 100L)); // older than the transfer
            // A cancel for another URL is ignored as well.
            host.start(cancel("http://127.0.0.1/other.bin"));
            more.release();
            // Both ignored cancels leave the transfer running into its second chunk.
            assertTrue(host.waitFor(() -> of("PROGRESS").size() == 2));
            assertTrue(of("CANCELLED").isEmpty());

            host.start(cancel(url).putExtra(X + "TIMESTAMP", 200L));
            // A further chunk is let through, yet no third progress report follows the matching
            // cancel.
            more.release();
            // The worker stops itself with each start's id once done: the host's 4th is the last.
            assertTrue(host.waitFor(() -> shadowOf(downloader).getStopSelfId() == 4));
            // Runs work posted to the main looper as the worker finished, before the file and
            // broadcasts are checked.
            ShadowLooper.idleMainLooper();
            assertFalse(to.exists());
            assertEquals(url, of("CANCELLED").get(0).getStringExtra(X + "FROM_URI"));
            assertEquals(1, of("CANCELLED").size()); // once, when the transfer has stopped
            assertEquals(List.of(), of("DOWNLOADED"));
            assertEquals(List.of(), of("ERROR"));
            long[] at = of("PROGRESS").stream().mapToLong(p -> p.getLongExtra(X + "PROGRESS_BYTES", -1)).toArray();
            // 5% of 8 MiB is 419430 bytes, so the 2 MiB floor sets the reports at 2 MiB and 4 MiB.
            assertArrayEquals(new long[] {MIB2, 2 * MIB2}, at); // the 2 MiB floor, over 5% of 8 MiB

            // A cancel with no extras at all stops whatever transfer runs.
            more.release(); // the server ends the first response on its last chunk
            // A fresh download of the same URL, whose first chunk brings the third progress
            // report.
            host.start(download(url, to.getPath()));
            assertTrue(host.waitFor(() -> of("PROGRESS").size() == 3));
            host.start(new Intent("ixrilin.unnikrishnan.songs.FileDownloader.action.CANCEL", null, app, FileDownloader.class));
            // The next chunk lets the running transfer reach the cancel.
            more.release();
            assertTrue(host.waitFor(() -> of("CANCELLED").size() == 2));
            assertEquals(List.of(), of("DOWNLOADED"));
        } finally {
            // Spare permits free any handler thread still blocked in tryAcquire, so the server can
            // stop without waiting on it.
            more.release(4);
            server.stop(0);
        }
    }

    @Test
    public void refusalsAreReported() throws Exception {
        // The expected message is read from the app's string resources.
        String invalid = app.getString(R.string.error_invalid_parameters);
        File to = new File(tmp.getRoot(), "out.wav");
        // A missing URL, a missing path and an intent with no extras all fail with the same
        // message.
        assertError(invalid, run(download(null, to.getPath())));
        assertError(invalid, run(download(web.url("a.wav"), null)));
        assertError(invalid, run(new Intent(app, FileDownloader.class))); // no extras at all
        serve("page.html", 100);
        // text/html is in the refused types that download passes, so the page is rejected.
        assertError("Unacceptable content-type.", run(download(web.url("page.html"), to.getPath())));
        // out.wav is not served yet, so the server answers 404 and no file may be created.
        assertError("HTTP 404", run(download(web.url("out.wav"), to.getPath())));
        assertFalse(to.exists());

        serve("out.wav", 100);
        // An existing target with known content shows whether anything is fetched.
        Files.writeString(to.toPath(), "old");
        got.clear();
        // With OVERWRITE false and the target present, DOWNLOADED is the only broadcast and the
        // file keeps its old content.
        Intent done = run(download(web.url("out.wav"), to.getPath()).putExtra(X + "OVERWRITE", false));
        assertEquals(List.of(done), got); // DOWNLOADED, and nothing fetched
        assertEquals(B + "DOWNLOADED", done.getAction());
        assertEquals("old", Files.readString(to.toPath()));
    }

    @Test
    public void aResponseCutShortIsAnErrorAndLeavesNoFile() throws Exception {
        // 3000 bytes of 8000: announced, then chunked with the connection dropped mid-chunk.
        for (String header : new String[] {"Content-Length: 8000", "Transfer-Encoding: chunked\r\n\r\n1f40"}) {
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                CompletableFuture.runAsync(() -> {
                    try (Socket socket = server.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // Headers end at the first empty line.
                        while (!request.readLine().isEmpty()) {} // read it all, so closing sends no reset
                        OutputStream out = socket.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\n" + header + "\r\n").getBytes());
                        // The Content-Length variant needs this extra line end to close its
                        // headers; the chunked one already has it.
                        if (header.startsWith("Content-Length")) out.write("\r\n".getBytes());
                        // Only 3000 zero bytes follow, then try-with-resources closes the socket,
                        // leaving the body short of what was announced.
                        out.write(new byte[3000]);
                    } catch (IOException e) {
                        // runAsync takes a Runnable, which cannot throw checked exceptions.
                        throw new UncheckedIOException(e);
                    }
                });
                File to = new File(tmp.getRoot(), "cut.wav");
                Intent done = run(download("http://127.0.0.1:" + server.getLocalPort() + "/cut.wav", to.getPath()));
                assertEquals(B + "ERROR", done.getAction());
                assertFalse(to.exists()); // else a later request without OVERWRITE takes it as complete
            }
        }
    }

    private File serve(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the name's hash makes each name's content repeatable, and makes different
        // names almost surely differ.
        new Random(name.hashCode()).nextBytes(bytes);
        return Files.write(new File(served, name).toPath(), bytes).toFile();
    }

    private Intent download(String url, String path) {
        // Every download refuses text/html, which is how page.html is turned away.
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", path)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
    }

    private Intent cancel(String url) {
        return new Intent("ixrilin.unnikrishnan.songs.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url);
    }

    /** Starts the intent; returns the broadcast that ends it. */
    private Intent run(Intent intent) {
        // Only a broadcast recorded after this size can end this request.
        int before = got.size();
        host.start(intent);
        // Waits for a new broadcast whose last entry is DOWNLOADED, CANCELLED or ERROR, skipping
        // progress reports.
        assertTrue(host.waitFor(() -> got.size() > before && got.get(got.size() - 1).getAction().matches(".*(DOWNLOADED|CANCELLED|ERROR)")));
        return got.get(got.size() - 1);
    }

    private List<Intent> of(String action) {
        return got.stream().filter(b -> b.getAction().equals(B + action)).toList();
    }

    private static void assertError(String message, Intent broadcast) {
        assertEquals(B + "ERROR", broadcast.getAction());
        // startsWith allows details after the expected message, as with the text that follows
        // "HTTP 404".
        assertTrue(broadcast.getStringExtra(X + "ERROR_MESSAGE").startsWith(message));
    }
}
