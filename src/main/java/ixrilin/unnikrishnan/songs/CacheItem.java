/*
 * Mutable holder whose defaults are empty strings, not cached, READY and progress 0; AudioCacheMap
 * reads and writes every field.
 */
package ixrilin.unnikrishnan.songs;

/**
 * One entry of an AudioCacheMap: where the audio file of a key lives and how far it got.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean cached;
    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;
    public String shortTitle = "";

    public static CacheItem empty() {
        // Returns a new item on each call, so changes to it reach no map.
        return new CacheItem();
    }
}
