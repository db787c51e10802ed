/*
 * Looks up the list registered under the filename and writes it with AudioCacheMap.write on the
 * worker thread; a destroyed service answers CANCELLED without writing.
 */
package ixrilin.unnikrishnan.songs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache list registered under FILENAME to that app file; broadcasts SAVED, ERROR or
 * CANCELLED with FILENAME. Started with startForegroundService, so it goes into the foreground.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without a registered list, map is null and the answer stays ERROR, as it does when write
        // throws.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // Checked once, before writing; a write already under way runs to its end.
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
        Intent out = new Intent();
        out.putExtra(EXTRA_FILENAME, filename);
        reply("ixrilin.unnikrishnan.songs.AudioCacheSaver.broadcast." + result, out);
    }
}
