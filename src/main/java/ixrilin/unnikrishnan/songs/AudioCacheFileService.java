/*
 * Base of the three IntentServices that each work on one cache list file. IntentService handles
 * queued intents one at a time on a worker thread. onDestroy, on the main thread, sets cancelled,
 * and the subclasses read it between steps. A service built with foreground true posts an ongoing
 * download notification in onCreate, before any intent is handled.
 */
package ixrilin.unnikrishnan.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the loader, saver and updater share: each works on one cache file, counts as cancelled once
 * destroyed, and answers with a local broadcast.
 */
abstract class AudioCacheFileService extends IntentService {

    static final String EXTRA_FILENAME = "ixrilin.unnikrishnan.songs.extra.FILENAME";

    /**
     * Volatile because it is written on the main thread and read on the worker thread.
     */
    volatile boolean cancelled;
    private final boolean foreground;

    /**
     * foreground: started with startForegroundService, so it goes into the foreground on
     * AudioCacheService's notification channel, as such a service must.
     */
    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setOngoing(true)
                            .build());
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Sends out, with the given action, to this process's receivers.
     */
    void reply(String action, Intent out) {
        out.setAction(action);
        // With the default category added, a receiver's IntentFilter must list CATEGORY_DEFAULT,
        // or the broadcast does not match it.
        out.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
