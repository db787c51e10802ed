/*
 * Robolectric tests drive AudioCacheService through a ServiceHost, which starts services for
 * intents, records local broadcasts by action and waits for conditions, and through an AudioHost,
 * which serves files from a temporary folder by URL. setUp starts the service with a START intent
 * and keeps the instance its LocalServiceBinder returns. Tests then either call the service's
 * methods directly or send it action intents. Broadcasts arrive asynchronously, so checks that
 * depend on them first wait through await. The tests cover item status and progress, downloads
 * through FileDownloader with a foreground notification and autoplay, deletion, saving, loading
 * and merging of cache lists kept under file names, and least-recently-used eviction.
 */
package ixrilin.unnikrishnan.songs;

import static ixrilin.unnikrishnan.songs.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix, AC prefixes AudioCache actions and broadcasts, and X prefixes
     * extras. H builds keys for files that AudioHost does not serve.
     */
    private static final String P = "ixrilin.unnikrishnan.songs.", AC = P + "AudioCache.", X = P + "extra.",
            H = "http://host/";
    /**
     * The folder is both the root AudioHost serves from and the place serve writes files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ServiceHost host;
    private AudioHost audio;
    private List<Intent> seen;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        audio = new AudioHost(tmp.getRoot());
        String b = AC + "broadcast.";
        // Every action any test checks is recorded into one list before the service starts, so no
        // early broadcast is missed.
        seen = host.record(b + "STATUS_CHANGE", b + "DOWNLOADING", b + "DOWNLOADED", b + "ALREADY_IN_CACHE", b + "ERROR",
                b + "DELETED", b + "SAVED", b + "LOADED", P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCacheLoader.broadcast.LOADED");
        Intent start = cache("START");
        @SuppressWarnings("unchecked")
        LocalServiceBinder<AudioCacheService> binder = (LocalServiceBinder<AudioCacheService>) host.<AudioCacheService>start(start).onBind(start);
        service = binder.getService();
    }

    @After
    public void tearDown() {
        // Services are stopped before the server they may still be fetching from.
        host.stopAll();
        audio.stop();
    }

    private Intent cache(String action) {
        // The explicit component makes the intent reach AudioCacheService whatever action it
        // carries.
        return new Intent(AC + "action." + action, null, app, AudioCacheService.class);
    }

    private String serve(String name, int bytes) throws IOException {
        // setLength creates a file of exactly the given length, filled with zeros, in the served
        // folder.
        try (RandomAccessFile f = new RandomAccessFile(new File(tmp.getRoot(), name), "rw")) {
            f.setLength(bytes);
        }
        return audio.url(name);
    }

    // received broadcasts with this action; a bare name is an AudioCache broadcast
    private List<Intent> got(String action) {
        // For example, "ERROR" becomes AC + "broadcast.ERROR", while
        // "AudioCacheUpdater.broadcast.SAVED" contains a dot and is prefixed with P alone.
        String full = action.contains(".") ? P + action : AC + "broadcast." + action;
        // The list is copied under its lock because broadcasts may be appended to it while the
        // stream reads it.
        synchronized (seen) {
            return seen.stream().filter(i -> full.equals(i.getAction())).collect(Collectors.toList());
        }
    }

    private static String x(Intent intent, String extra) {
        return intent.getStringExtra(X + extra);
    }

    private Intent await(String action, int count) {
        // Waits until at least count broadcasts of the action have come, then returns the count-th
        // one, counting from 1. The action is the failure message, so a timeout names what never
        // arrived.
        assertTrue(action, host.waitFor(() -> got(action).size() >= count));
        return got(action).get(count - 1);
    }

    private List<String> startedServices() {
        // Names are relative to the package, as in ".FileDownloader".
        return shadowOf(app).getAllStartedServices().stream().map(i -> i.getComponent().getShortClassName()).collect(Collectors.toList());
    }

    private PendingIntent autoplay() {
        // When the service sends this PendingIntent, it shows up among the application's broadcast
        // intents, which autoplayed searches.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplayed() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction()));
    }

    private static AudioCacheMap list(String... keys) {
        // Builds a map of capacity 16 in which every key is cached with DOWNLOADED status, ready
        // to be written out as a list file.
        AudioCacheMap map = new AudioCacheMap(16, null);
        for (String key : keys) {
            map.setCached(key, true);
            map.setStatus(key, DOWNLOADED);
        }
        return map;
    }

    private void markCachedWithFile(String key) throws IOException {
        // A real empty file is made at the item's cache path, and setItemOverwrite with true then
        // marks the item cached.
        File file = new File(service.getItemPath(key));
        file.getParentFile().mkdirs();
        // createNewFile returns false if a file is already there, so this also proves nothing was
        // left at that path.
        assertTrue(file.createNewFile());
        service.setItemOverwrite(key, true);
    }

    @Test
    public void answersFromActiveMapAndBroadcastsStatusChanges() {
        String key = H + "album/Song.wav";
        assertFalse(service.hasItem(key));
        String path = service.getItemPath(key);
        // The path lies directly in the cache directory and ends in "_Song.wav", the URL's last
        // segment after a prefix.
        assertTrue(path.startsWith(service.getCacheDirectory() + "/") && path.endsWith("_Song.wav"));
        service.setItemStatus(key, QUEUED);
        service.setItemProgress(key, 42);
        service.setItemStatus(key, QUEUED); // unchanged: no broadcast
        service.setItemStatus(key, DOWNLOADING);
        assertTrue(service.hasItem(key));
        assertFalse(service.isCached(key));
        CacheItem item = service.getItem(key);
        assertEquals(DOWNLOADING, item.status);
        assertEquals(42, item.progress);
        assertEquals(path, item.path);
        // Only two status broadcasts are expected: the progress update and the repeated QUEUED
        // send none.
        await("STATUS_CHANGE", 2);
        assertEquals(List.of("QUEUED", "DOWNLOADING"), got("STATUS_CHANGE").stream()
                .peek(i -> assertEquals(key, x(i, "FILE")))
                .map(i -> x(i, "STATUS")).collect(Collectors.toList()));
    }

    @Test
    public void downloadsTrackIntoCacheShowingProgressThenAutoplays() throws Exception {
        // 3 MiB, which is 3145728 bytes.
        int size = 3 << 20;
        String url = serve("big.wav", size);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes a snapshot of the download notification each time FileDownloader reports progress.
        // The added CATEGORY_DEFAULT lets the filter match progress broadcasts that carry that
        // category.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(nm).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        host.start(cache("DOWNLOAD").putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay()));

        Intent done = await("DOWNLOADED", 1);
        File file = new File(service.getItemPath(url));
        assertEquals(url, x(got("DOWNLOADING").get(0), "FROM_URI"));
        assertEquals(file.getPath(), x(done, "TO_PATH"));
        assertEquals(size, file.length());
        assertTrue(service.isCached(url));
        assertEquals(DOWNLOADED, service.getItem(url).status);
        Notification first = shown.get(0);
        assertEquals(size, first.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // 5% of 3 MiB is about 157 KB, below the 2 MiB floor, so the first progress update comes
        // at 2 MiB or more.
        assertTrue(first.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 << 20);
        assertEquals(file.getName(), String.valueOf(first.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(autoplayed());
        // After the download ends, foreground is stopped and the notification is removed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

        // Cleared so that the check below shows the second request started no service.
        shadowOf(app).clearStartedServices();
        host.start(cache("DOWNLOAD").putExtra(X + "FROM_URI", url));
        assertEquals(url, x(await("ALREADY_IN_CACHE", 1), "FROM_URI"));
        // An item answered from the cache is reset to READY.
        assertEquals(READY, service.getItem(url).status);
        assertEquals(List.of(), startedServices());
    }

    @Test
    public void downloadRequestStartsDownloaderOnlyWhenNeeded() throws Exception {
        String cached = H + "cached.wav", gone = H + "gone.wav", fresh = H + "fresh.wav";
        markCachedWithFile(cached);
        // setItemOverwrite with true marks gone as cached although no file exists for it.
        service.setItemOverwrite(gone, true); // cached, but its file is missing
        assertTrue(service.downloadFile(cached, true, false, null)); // overwrite skips the cache
        assertTrue(service.downloadFile(gone, false, false, null));
        assertTrue(service.enqueueDownload(fresh));
        assertTrue(service.enqueueDownload(fresh)); // already pending
        // One downloader start for each of the first three calls: the repeat enqueue of fresh
        // returns true but starts nothing.
        assertEquals(List.of(".FileDownloader", ".FileDownloader", ".FileDownloader"), startedServices());
        assertEquals(QUEUED, service.getItem(fresh).status);
        // With no active network, enqueueDownload refuses and starts no downloader.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload(H + "offline.wav"));
        assertEquals(3, startedServices().size());
    }

    @Test
    public void requestsThatDownloadNothingLeaveNoForegroundBehind() throws Exception {
        // a cached answer must not leave a foreground count that outlives the next download
        markCachedWithFile(H + "cached.wav");
        service.enqueueDownload(H + "cached.wav");
        await("ALREADY_IN_CACHE", 1);
        // The cached answer above must leave a foreground count that this real download can bring
        // back to zero.
        service.enqueueDownload(serve("next.wav", 1000));
        await("DOWNLOADED", 1);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void serverAnswersOtherThanAudioEndInErrorWithMessage() throws Exception {
        // login.html is served with 100 bytes; missing.wav is never written, so its URL answers
        // 404.
        String url = serve("login.html", 100), missing = audio.url("missing.wav");
        assertTrue(service.enqueueDownload(url));
        // The error broadcast carries its message in the FILE extra.
        assertEquals("Unacceptable content-type.", x(await("ERROR", 1), "FILE"));
        assertEquals(ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
        // A refused download leaves no file behind at the cache path.
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        service.enqueueDownload(missing);
        // The message only needs to start with the status, so the server's reason may follow.
        assertTrue(x(await("ERROR", 2), "FILE").startsWith("HTTP 404"));
        assertFalse(service.isCached(missing));
    }

    @Test
    public void deletesCachedTrack() throws Exception {
        String url = serve("del.wav", 1000);
        service.enqueueDownload(url);
        await("DOWNLOADED", 1);
        File file = new File(service.getItemPath(url));
        // Deletion is asked for through an action intent, not a direct call.
        host.start(cache("DELETE").putExtra(X + "FROM_URI", url));
        Intent deleted = await("DELETED", 1);
        assertEquals(url, x(deleted, "FROM_URI"));
        assertEquals(file.getPath(), x(deleted, "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // The item stays in the map with READY status; only its cached mark and file are gone.
        assertEquals(READY, service.getItem(url).status);
    }

    @Test
    public void deleteNeedsCachedItemAndForgetsMissingFile() {
        // A key the map has never held cannot be deleted.
        assertFalse(service.deleteFile(H + "unknown.wav"));
        String gone = H + "gone.wav";
        service.setItemOverwrite(gone, true);
        // A cached item whose file is missing is still forgotten, and the call reports success.
        assertTrue(service.deleteFile(gone));
        assertFalse(service.isCached(gone));
        // A waitFor whose condition is already true gives the host its chance to deliver pending
        // broadcasts before the check that none of them was DELETED.
        host.waitFor(() -> true);
        assertEquals(List.of(), got("DELETED"));
    }

    @Test
    public void savesActiveCacheList() throws Exception {
        service.setItemStatus(H + "a.wav", DOWNLOADING);
        host.start(cache("SAVE_CACHE").putExtra(X + "FILENAME", "save.list"));
        assertEquals("save.list", x(await("SAVED", 1), "FILENAME"));
        // The list is read back from its file, so the saved status is what was written to disk.
        assertEquals(DOWNLOADING, AudioCacheMap.read(app, "save.list").getItem(H + "a.wav").status);
    }

    @Test
    public void savesCurrentListOnlyIfChangedAndOnceAtATime() throws Exception {
        // Switching to a list that has no file yet sends ERROR.
        service.switchCacheMap("only.list", false);
        await("ERROR", 1); // no such list yet
        // Nothing has changed since the switch, so no saver is started.
        host.start(cache("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        assertEquals(List.of(), startedServices());
        service.setItemStatus(H + "b.wav", QUEUED);
        host.start(cache("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.start(cache("SAVE_CACHE")); // same file still saving: dropped
        // Exactly one saver runs for the changed list.
        assertEquals(List.of(".AudioCacheSaver"), startedServices());
        assertEquals("only.list", x(await("SAVED", 1), "FILENAME"));
        assertTrue(AudioCacheMap.read(app, "only.list").hasItem(H + "b.wav"));
        // Right after a save, the list counts as unchanged again.
        host.start(cache("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        assertEquals(List.of(), startedServices());
        // Without ONLY_IF_CHANGED, the list is saved even though it is unchanged.
        host.start(cache("SAVE_CACHE"));
        await("SAVED", 2);
    }

    @Test
    public void loadsSwitchedListMergingItemsAddedMeanwhile() throws Exception {
        list(H + "a.wav").write(app, "load.list");
        service.switchCacheMap("load.list", false);
        // This item is added before the load finishes and must still be there afterwards, so the
        // load merges into the active map instead of replacing it.
        service.setItemStatus(H + "b.wav", QUEUED);
        assertEquals("load.list", x(await("LOADED", 1), "FILENAME"));
        assertTrue(service.isCached(H + "a.wav"));
        assertEquals(QUEUED, service.getItem(H + "b.wav").status);

        list(H + "c.wav").write(app, "load.list");
        host.start(cache("LOAD_CACHE")); // FILENAME defaults to the current list
        await("LOADED", 2);
        assertTrue(service.isCached(H + "c.wav"));
        // A reload adds c while keeping both earlier items.
        assertTrue(service.hasItem(H + "a.wav") && service.hasItem(H + "b.wav"));

        // With true, switching to a list with no file sends ERROR with an empty FILE extra and
        // leaves a map without the earlier items.
        service.switchCacheMap("missing.list", true);
        assertEquals("", x(await("ERROR", 1), "FILE"));
        assertFalse(service.hasItem(H + "a.wav"));
    }

    @Test
    public void mergeAndDeleteFoldsOtherListIntoCurrentOne() throws Exception {
        list(H + "cur.wav").write(app, "cur.list");
        service.switchCacheMap("cur.list", false);
        await("LOADED", 1);
        list(H + "old.wav").write(app, "old.list");
        // The loader is started directly to fold old.list into the current list and delete
        // old.list.
        host.start(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "old.list").putExtra(X + "MERGE_AND_DELETE", true));
        assertEquals("old.list", x(await("LOADED", 2), "FILENAME"));
        assertTrue(service.isCached(H + "old.wav") && service.isCached(H + "cur.wav"));
        // The registry still maps cur.list to the service's active map, and old.list is
        // unregistered. Its file is removed later, so the check waits for that.
        assertSame(AudioCacheService.getCacheMap("cur.list"), service.cacheMap);
        assertNull(AudioCacheService.getCacheMap("old.list"));
        assertTrue(host.waitFor(() -> !app.getFileStreamPath("old.list").exists()));

        // the current list is never merged into itself and deleted
        host.start(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "cur.list").putExtra(X + "MERGE_AND_DELETE", true));
        // The loader broadcasts a third time, yet AudioCache's own LOADED count stays at 2 below.
        await("AudioCacheLoader.broadcast.LOADED", 3);
        assertEquals(2, got("LOADED").size());
        assertTrue(app.getFileStreamPath("cur.list").exists());
    }

    @Test
    public void downloadForPreviousListIsRecordedInItsFile() throws Exception {
        String url = serve("old.wav", 1000);
        // before.list has no file yet, so the switch sends ERROR first.
        service.switchCacheMap("before.list", false);
        await("ERROR", 1);
        service.downloadFile(url, false, true, autoplay());
        // The switch comes right after the request, so the download ends under after.list. Its
        // result is written to before.list's file through AudioCacheUpdater, not to the active
        // map.
        service.switchCacheMap("after.list", false);
        Intent updated = await("AudioCacheUpdater.broadcast.SAVED", 1);
        assertEquals(url, x(updated, "KEY"));
        assertEquals(url, x(await("DOWNLOADED", 1), "FROM_URI"));
        AudioCacheMap before = AudioCacheMap.read(app, "before.list");
        assertTrue(before.isCached(url));
        assertEquals(DOWNLOADED, before.getItem(url).status);
        assertFalse(service.hasItem(url));
        assertTrue(new File(x(updated, "PATH")).exists());
        assertTrue(autoplayed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fullMapEvictsLeastRecentlyUsedItemAndItsFile() throws Exception {
        // A map of capacity 2 is registered under a name and then made current by switching to it.
        AudioCacheService.registerCacheMap("small.list", new AudioCacheMap(2, null));
        service.switchCacheMap("small.list", false);
        String a = H + "a.wav", b = H + "b.wav", c = H + "c.wav";
        markCachedWithFile(a);
        markCachedWithFile(b);
        File bFile = new File(service.getItemPath(b));
        // Reading an item counts as a use, which leaves b as the least recently used.
        service.getItem(a); // a is now used more recently than b
        // A third item overflows the capacity of 2. This evicts b, deletes its file and broadcasts
        // DELETED with b's key and path.
        service.setItemStatus(c, QUEUED);
        Intent deleted = await("DELETED", 1);
        assertEquals(b, x(deleted, "FROM_URI"));
        assertEquals(bFile.getPath(), x(deleted, "TO_PATH"));
        assertFalse(bFile.exists());
        assertFalse(service.hasItem(b));
        assertTrue(service.isCached(a) && service.hasItem(c));
    }
}
