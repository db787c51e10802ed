package ixrilin.unnikrishnan.songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache list registered under FILENAME to that app file; broadcasts SAVED, ERROR or
 * CANCELLED with FILENAME. Started with startForegroundService, so it goes into the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Foreground on AudioCacheService's notification channel, for the services it starts with
     * startForegroundService.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent out = new Intent("ixrilin.unnikrishnan.songs.AudioCacheSaver.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
