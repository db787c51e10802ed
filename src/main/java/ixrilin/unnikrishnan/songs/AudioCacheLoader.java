/*
 * Runs once per intent on the worker thread. It checks that the file exists, reads it with
 * AudioCacheMap.read, and registers the result unless the service was destroyed meanwhile. Each
 * non-null intent ends in exactly one broadcast, whose action ends in the result word.
 */
package ixrilin.unnikrishnan.songs;

import android.content.Intent;

import java.io.IOException;

/**
 * Reads a cache list from its app file and registers it with AudioCacheService before it
 * broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED otherwise. FILENAME and MERGE_AND_DELETE
 * are echoed.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    static final String EXTRA_MERGE_AND_DELETE = "ixrilin.unnikrishnan.songs.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR stays the answer for a null or empty filename and for a read that throws.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            if (!getFileStreamPath(filename).exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap map = AudioCacheMap.read(this, filename);
                    // Checked after the read, which is not interrupted, so a loader destroyed
                    // mid-read never registers its map.
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCacheMap(filename, map);
                        result = "LOADED";
                    }
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent out = new Intent();
        out.putExtra(EXTRA_FILENAME, filename);
        out.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        reply("ixrilin.unnikrishnan.songs.AudioCacheLoader.broadcast." + result, out);
    }
}
