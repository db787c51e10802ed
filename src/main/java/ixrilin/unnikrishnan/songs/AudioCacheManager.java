/*
 * Methods a client reaches through the LocalServiceBinder that the service returns from onBind;
 * the keys are the remote URLs that AudioCacheMap files items under.
 */
package ixrilin.unnikrishnan.songs;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache; implemented by AudioCacheService.
 */
public interface AudioCacheManager {

    /**
     * AudioCacheMap.setStatus calls this while holding the map's lock, and only for a new item or
     * a real change of status.
     */
    interface StatusListener {
        void onStatusChanged(String item, CacheItem.CacheItemStatus status);
    }

    void setItemProgress(String key, int progress);

    void setItemProgressWithStatus(String key, int progress, CacheItem.CacheItemStatus status);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String fromUri);

    boolean deleteFile(String key);

    CacheItem getItem(String key);

    String getCacheDirectory();

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemTempPath(String key);

    void setItemOverwrite(String key, boolean overwrite);
}
