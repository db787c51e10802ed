/*
 * The start: Android hosts this app, and here Robolectric is its host. This example does the
 * host's part and no more: it creates AudioCacheService from the manifest with its START action,
 * binds it, asks it through the binder to download one audio file from the loopback stand-in of
 * the remote audio host (stubs/), and prints each AudioCache broadcast and where the file landed.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package ixrilin.unnikrishnan.songs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String AUDIO_CACHE = "ixrilin.unnikrishnan.songs.AudioCache.";

    @Test
    public void run() throws Exception {
        // Built over stubs/audio; url gives the address that the download is asked to fetch.
        AudioHost audioHost = new AudioHost(new File("stubs/audio"));
        ServiceHost host = new ServiceHost();
        // Recording starts before the service does, so broadcasts sent while it starts are not
        // missed.
        List<Intent> broadcasts = host.record(AUDIO_CACHE + "broadcast.STATUS_CHANGE", AUDIO_CACHE + "broadcast.DOWNLOADING",
                AUDIO_CACHE + "broadcast.DOWNLOADED", AUDIO_CACHE + "broadcast.ALREADY_IN_CACHE", AUDIO_CACHE + "broadcast.ERROR");
        // Explicit intent: the START action, aimed at AudioCacheService in the test application.
        Intent start = new Intent(AUDIO_CACHE + "action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        AudioCacheService service = host.start(start);
        // onBind returns an IBinder; the cast relies on the service handing back a
        // LocalServiceBinder of itself.
        @SuppressWarnings("unchecked")
        AudioCacheManager cache = ((LocalServiceBinder<AudioCacheService>) service.onBind(start)).getService();

        String url = audioHost.url("sample.wav");
        // No overwrite and no autoplay, hence no autoplay intent; the printed boolean is
        // downloadFile's own answer.
        System.out.println("download " + url + ": " + cache.downloadFile(url, false, false, null));
        // Waits until a DOWNLOADED or ERROR broadcast has been recorded.
        host.waitFor(() -> broadcasts.stream().anyMatch(b -> b.getAction().endsWith(".DOWNLOADED") || b.getAction().endsWith(".ERROR")));
        for (Intent broadcast : broadcasts) {
            System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
        }
        // File.length gives 0 when no file exists at the item's path.
        File file = new File(cache.getItemPath(url));
        System.out.println("landed at " + file + " (" + file.length() + " bytes)");
        // The services are stopped before the server they download from.
        host.stopAll();
        audioHost.stop();
    }
}
