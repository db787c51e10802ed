/*
 * Finds the target list in the registry, or reads it from its file, or starts an empty one of the
 * default size when there is no file. It then marks KEY through AudioCacheMap's setters, writes
 * the whole list back and broadcasts the result.
 */
package ixrilin.unnikrishnan.songs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache list other than the active one: KEY is marked cached and
 * downloaded in the list of AUDIO_CACHE_FILENAME (registered, or read from its file), which is
 * saved. Broadcasts SAVED, ERROR or CANCELLED with KEY, PATH and the start intent's other extras.
 * Started with startForegroundService, so it goes into the foreground.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    static final String ACTION_SET_DOWNLOADED = "ixrilin.unnikrishnan.songs.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Another action, or a null intent, gets no broadcast at all.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.KEY");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (filename != null && filename.length() > 0 && key != null) {
            try {
                // A registered list is changed in place, so whoever holds it sees the change
                // without reloading.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = readOrCreate(filename);
                }
                map.setCached(key, true);
                // Called after setCached; either call creates the item if KEY is new, and the
                // status change reaches the list's status listener if it has one.
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // The start intent's extras, the filename and KEY among them, are copied so receivers can
        // tell which download this answers.
        reply("ixrilin.unnikrishnan.songs.AudioCacheUpdater.broadcast." + result, new Intent().putExtras(intent));
    }

    private AudioCacheMap readOrCreate(String filename) throws IOException {
        try {
            return AudioCacheMap.read(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
    }
}
