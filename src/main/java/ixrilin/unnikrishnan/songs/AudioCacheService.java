/*
 * Keeps an in-memory map of audio cache items keyed by source URI, starts downloads, loads and
 * saves of that map through other services, and turns their local broadcasts into its own
 * AudioCache broadcasts. The active map lives in cacheMap and is named by currentFilename. Maps
 * are also held in a static registry keyed by filename: the saver is handed only a name, and
 * loader results are looked up there. Each download that starts raises foregroundCount behind a
 * foreground notification, and each terminal download or updater broadcast lowers it. At zero the
 * service saves the map if lastChangeTime is newer than lastSaveTime, then leaves the foreground.
 * Receivers are registered in onCreate and removed in onDestroy, which also saves unsaved changes.
 */
package ixrilin.unnikrishnan.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Capacity given to every AudioCacheMap this service creates, read through
     * getDefaultCacheSize.
     */
    private static final int MAX_CACHE_SIZE = 1024;
    /**
     * Set only when the saver reports SAVED for the file in saveFilename, and compared with
     * lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Bumped on every item status change and on each handled load, so any edit after the last save
     * makes hasUnsavedChanges true; for example, a change at 1500 ms after a save at 1200 ms.
     */
    private long lastChangeTime;
    /**
     * Name of the file that cacheMap belongs to. It is sent with each download as
     * AUDIO_CACHE_FILENAME, so the downloader receiver can tell whether a finished download still
     * targets the current map.
     */
    String currentFilename = "";
    /**
     * File a save is running for, or empty when none. Saver broadcasts naming any other file are
     * ignored, and every saver outcome clears it.
     */
    private String saveFilename;
    /**
     * File a load is running for, or empty when none. startLoader uses it to drop repeat requests,
     * and loader outcomes for the plain load path clear it.
     */
    private String loadFilename;
    private String queuedLoadFilename = "";
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Reacts to the saver's SAVED, CANCELLED and ERROR broadcasts, but only for the file this
     * service last asked to save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ixrilin.unnikrishnan.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    // Only a save that succeeds moves lastSaveTime forward, so after a cancel or
                    // an error the map still counts as changed and the next
                    // saveCurrentCacheIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    saveFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("ixrilin.unnikrishnan.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("ixrilin.unnikrishnan.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts to loader broadcasts in two modes chosen by the MERGE_AND_DELETE extra. In a merging
     * load, a loaded file's items are folded into the current map and the file is then removed. In
     * a plain load, the loaded map becomes the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ixrilin.unnikrishnan.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("ixrilin.unnikrishnan.songs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean handled = false;
                        // Merging applies only to a file other than the current one; a merging
                        // LOADED for currentFilename falls through with handled false and sends no
                        // broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheMapStatusListener;
                                // The current map's items are merged into the map found for the
                                // loaded file. That map then replaces cacheMap and is registered
                                // under currentFilename, so its contents now belong to the current
                                // file.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerCacheMap(currentFilename, cacheMap);
                                // The loaded file is deleted in the background, and the callback
                                // ignores whether the delete worked.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // The file is flagged as not found in preferences and dropped from
                                // the registry, so a later getCacheMap for that name returns null.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                handled = true;
                            }
                        }
                        // LOADED is rebroadcast only when a registered map was found for the file;
                        // otherwise the merge request ends silently.
                        if (handled) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCacheMap(filename, true);
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared after switchCacheMap, whose missing-map branch calls startLoader
                        // and would otherwise see this same name and skip.
                        loadFilename = "";
                    }
                }
            } else if ("ixrilin.unnikrishnan.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FILENAME");
                if (filename != null && filename.equals(loadFilename)) {
                    broadcastCancelled(filename);
                    loadFilename = "";
                }
            } else if ("ixrilin.unnikrishnan.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Loader file not found broadcast
                String filename = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("ixrilin.unnikrishnan.songs.extra.MERGE_AND_DELETE", false);
                // For a merging load, a missing file is only recorded as not found; no error is
                // broadcast, because the current map is unchanged.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            } else if ("ixrilin.unnikrishnan.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("ixrilin.unnikrishnan.songs.extra.MERGE_AND_DELETE", false);
                // Errors from merging loads are ignored; only a failed plain load for the file in
                // loadFilename produces an AudioCache error.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts to the updater, which records a finished download into a cache file other than the
     * current one. KEY is the source URI and PATH is the downloaded file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ixrilin.unnikrishnan.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("ixrilin.unnikrishnan.songs.extra.AUTOPLAY", false);
                    // The caller's PendingIntent fires before the DOWNLOADED rebroadcast. A
                    // PendingIntent cancelled in the meantime is skipped without error.
                    if (autoplay) {
                        PendingIntent intentToHandle = intent.getParcelableExtra("ixrilin.unnikrishnan.songs.extra.AUTOPLAY_INTENT");
                        if (intentToHandle != null) {
                            try {
                                intentToHandle.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Do nothing
                            }
                        }
                    }
                    // Only a key still in pendingDownloads gives back its foreground slot. A key
                    // that is not pending is still rebroadcast as downloaded, but foregroundCount
                    // is left alone.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set goes back to null when empty, and addPendingDownload and
                                // isPendingDownload both handle null.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The count is clamped at zero, so a surplus end broadcast cannot push it
                        // negative. Reaching zero saves the current map only if it changed, then
                        // removes the notification.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("ixrilin.unnikrishnan.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.KEY");
                // A cancel or error that reaches the updater has already been marked in the
                // downloader path, so here it only releases the pending key and the foreground
                // count.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("ixrilin.unnikrishnan.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the downloader's broadcasts. A broadcast is handled when it names currentFilename
     * as its cache file, or when the current map already has the URI. For a finished download that
     * belongs to another file, the updater is started to record it there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String filename = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.AUDIO_CACHE_FILENAME");
            // False both when the download was started for another map and when the extra is
            // missing; in that case handling depends on cacheMap.hasItem.
            boolean inCurrentMap = filename != null && filename.equals(currentFilename);
            if ("ixrilin.unnikrishnan.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String path = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FROM_URI");
                if (path != null && path.length() > 0 && (inCurrentMap || cacheMap.hasItem(path))) {
                    String filepath = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.TO_PATH");
                    cacheMap.setStatus(path, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Marking the URI pending here does not raise foregroundCount; only
                    // downloadFile does that. Because the set holds each key once, a repeat
                    // DOWNLOADING for the same URI changes nothing.
                    addPendingDownload(path);
                    broadcastDownloading(path, filepath);
                }
            }
            // Plain if rather than else if; the actions are distinct, so at most one branch runs.
            if ("ixrilin.unnikrishnan.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String path = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (inCurrentMap || cacheMap.hasItem(path)) {
                        String filepath = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.TO_PATH");
                        cacheMap.setCached(path, true);
                        cacheMap.setStatus(path, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("ixrilin.unnikrishnan.songs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentToHandle = intent.getParcelableExtra("ixrilin.unnikrishnan.songs.extra.AUTOPLAY_INTENT");
                            if (intentToHandle != null) {
                                try {
                                    intentToHandle.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Do nothing
                                }
                            }
                        }

                        // Read before the key is removed below, since removing it would make
                        // isPendingDownload false and the foreground count would never drop.
                        boolean decrease = inCurrentMap || isPendingDownload(path);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(path, filepath);
                        if (decrease) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the branch above also ran, because the file named in the
                    // broadcast is not the current one and must be updated on its own.
                    if (!inCurrentMap) {
                        String filepath = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.TO_PATH");
                        startUpdater(filename, path, filepath, intent);
                    }
                }
            } else if ("ixrilin.unnikrishnan.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String path = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (inCurrentMap || cacheMap.hasItem(path)) {
                        long progressBytes = intent.getLongExtra("ixrilin.unnikrishnan.songs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("ixrilin.unnikrishnan.songs.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.TO_PATH");
                        // The notification text is the last path segment of TO_PATH. For example
                        // "/a/b/song.mp3" gives "song.mp3"; if there is no '/' a '\\' is tried,
                        // and a path with neither is shown whole.
                        String statusText = "";
                        if (filepath != null) {
                            statusText = filepath;
                            int pos = statusText.lastIndexOf('/');
                            if (pos < 0) pos = statusText.lastIndexOf('\\');
                            if (pos >= 0) {
                                statusText = statusText.substring(pos + 1);
                            }
                        }
                        // This reuses the foreground notification's id, so progress replaces the
                        // same notification rather than adding one.
                        Notification notification = getNotificationBuilder()
                               .setContentText(statusText)
                               .setProgress((int) totalBytes, (int) progressBytes, false)
                               .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("ixrilin.unnikrishnan.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (inCurrentMap || cacheMap.hasItem(path)) {
                        cacheMap.setStatus(path, CacheItem.CacheItemStatus.CANCELLED);
                        if (inCurrentMap || isPendingDownload(path)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(path);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("ixrilin.unnikrishnan.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (inCurrentMap || cacheMap.hasItem(path)) {
                        cacheMap.setStatus(path, CacheItem.CacheItemStatus.ERROR);
                        // A downloader message is forwarded in the FILE extra under the AudioCache
                        // ERROR action; without one, broadcastError sends the same action with an
                        // empty FILE.
                        String error = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction("ixrilin.unnikrishnan.songs.AudioCache.broadcast.ERROR");
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcast.putExtra("ixrilin.unnikrishnan.songs.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(errorBroadcast);
                        } else {
                            broadcastError();
                        }
                        // The same release path as CANCELLED: it drops the pending key and lowers
                        // the foreground count.
                        if (inCurrentMap || isPendingDownload(path)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(path);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Android instantiates services itself; the receivers and listeners are set up in onCreate,
     * not here.
     */
    public AudioCacheService() {
        super();
    }

    static int getDefaultCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Attached to every map this service adopts. It turns each map-driven file delete into a
     * DELETED broadcast or, on failure, an error carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the instance so the AudioCacheManager methods have a map before any load;
     * onCreate attaches the status listener. onDestroy sets it to null, and the delegate methods
     * below then return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download is in progress for this service; null rather than empty when none are
     * pending.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Number of downloads started through downloadFile that have not yet reported an end; zero
     * means the service may leave the foreground.
     */
    private int foregroundCount;

    /**
     * Static, so every instance shares it and it stays set after the service is destroyed. It is
     * created on first registration as a ConcurrentHashMap, which rejects null keys and values,
     * hence the guards in registerCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each started download calls this once. Repeated startForeground calls with one id replace
     * the single notification instead of stacking new ones.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry for the filename, and a null or empty filename is ignored, so
     * no entry ever has an empty key.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name never
     * registered or since removed.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Writes the flag "notfound_" plus the filename as true into the private "AudioCacheService"
     * preferences; nothing is done for an empty name.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // apply writes asynchronously, so a read right after may not see the flag on disk yet.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the filename, so the map is placed in the registry under that name
     * before the saver starts. The saver is started as a foreground service so it can run while
     * the app is in the background.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // A second request for the file already being saved is dropped, not queued. A request
            // for another file replaces saveFilename, so broadcasts about the earlier save are
            // then ignored by the saver receiver.
            if (!filename.equals(saveFilename)) {
                // not already saving this file
                Intent startSaver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                startSaver.putExtra("ixrilin.unnikrishnan.songs.extra.FILENAME", filename);
                saveFilename = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, startSaver);
            } // else do nothing
        }
    }

    /**
     * All extras of the downloader broadcast, including AUTOPLAY and AUTOPLAY_INTENT, are copied
     * first. The cache file, key and path are then set explicitly, so those three always come from
     * the arguments.
     */
    private void startUpdater(String filename, String path, String filepath, Intent intent) {
        if (filename != null && !filename.isEmpty() && path != null && !path.isEmpty()
                && filepath != null && !filepath.isEmpty()) {
            Intent updater = new Intent("ixrilin.unnikrishnan.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updater.putExtras(intent.getExtras());
            }
            updater.putExtra("ixrilin.unnikrishnan.songs.extra.AUDIO_CACHE_FILENAME", filename);
            updater.putExtra("ixrilin.unnikrishnan.songs.extra.KEY", path);
            updater.putExtra("ixrilin.unnikrishnan.songs.extra.PATH", filepath);
            ContextCompat.startForegroundService(AudioCacheService.this, updater);
        }
    }

    /**
     * This is how the foreground release paths and onDestroy persist the map: they save
     * currentFilename only when there are changes since the last successful save.
     */
    private void saveCurrentCacheIfChanged() {
        if (AudioCacheService.this.hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * If no map is registered for the file, a fresh empty map is made current, registered under
     * that name and filled by starting the loader. If a map is registered, it gets this service's
     * listeners and, when merge is set, absorbs the previous map's items. Either way the file
     * becomes current.
     */
    final void switchCacheMap(String filename, boolean merge) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheMapStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = cacheMapStatusListener;
            if (merge) {
                if (cacheMap != null && newMap != cacheMap) {
                    newMap.merge(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // Set only after cacheMap is chosen, so currentFilename and cacheMap change together.
        currentFilename = filename;
    }

    /**
     * Sent in place of a download when the requested URI is already cached and its file exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent downloaded = new Intent();
        downloaded.setAction("ixrilin.unnikrishnan.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("ixrilin.unnikrishnan.songs.extra.FROM_URI", fromUri);
        downloaded.putExtra("ixrilin.unnikrishnan.songs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as a save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once with the "audio_cache" channel id that onCreate registers, then reused. Text or
     * progress set by one caller stays on the builder for the next build unless it is set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                  .setContentTitle(getString(R.string.status_downloading))
                  .setCategory(Notification.CATEGORY_SERVICE)
                  .setSmallIcon(android.R.drawable.stat_sys_download)
                  .setTicker("")
                  .setOnlyAlertOnce(true)
                  .setOngoing(true)
                  .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename;
     * onStartCommand uses this for SAVE_CACHE.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemProgressWithStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file still exists
     * (READY plus ALREADY_IN_CACHE), or when a download was started. It returns false when there
     * is no map, the URI is null or empty, or there is no connection.
     */
    @Override
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            // already downloading
            return true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // A URI marked cached whose file has gone missing falls through and is downloaded
                // again, the same as with overwrite.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    final File file = new File(toPath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                // Offline requests return false, and the item's status is left untouched.
                if (ConnectivityUtil.isConnected()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                    // The cache directory is created if it does not exist; the result of mkdirs is
                    // not checked.
                    File cacheDirectory = new File(cacheMap.getDirectory());
                    cacheDirectory.mkdirs();
                    String shortTitle = cacheMap.getShortTitle(fromUri);
                    cacheMap.setShortTitle(fromUri, shortTitle);

                    Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloadIntent.putExtra("ixrilin.unnikrishnan.songs.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("ixrilin.unnikrishnan.songs.extra.TO_PATH", cacheMap.getPath(fromUri));
                    downloadIntent.putExtra("ixrilin.unnikrishnan.songs.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("ixrilin.unnikrishnan.songs.extra.AUTOPLAY", autoplay);
                    downloadIntent.putExtra("ixrilin.unnikrishnan.songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("ixrilin.unnikrishnan.songs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("ixrilin.unnikrishnan.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("ixrilin.unnikrishnan.songs.extra.OVERWRITE", false);
                    // A response typed text/html is listed as unacceptable to the downloader.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("ixrilin.unnikrishnan.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Only a download that starts goes into the foreground and raises foregroundCount,
                    // which its end lowers again.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(downloadIntent);
                    // The URI is added after the download service starts. A DOWNLOADING broadcast
                    // adding it again leaves the set unchanged.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A background fetch: no overwrite, no autoplay and no PendingIntent, with the same true or
     * false results as downloadFile.
     */
    @Override
    public final boolean enqueueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true once the key is cached and the device is connected, even when the path is empty
     * and nothing is deleted. For an existing file the cached flag and status are reset only in
     * the async callback after a delete that succeeds.
     */
    @Override
    public final boolean deleteFile(final String key) {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0 && ConnectivityUtil.isConnected() && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // file does not exist
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * These accessors delegate to the current map. When cacheMap is null after onDestroy they
     * return an empty item, "" or false instead.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getItemTempPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        } else {
            return "";
        }
    }

    private AudioCacheManager.StatusListener statusListener;

    /**
     * Attached to every map this service adopts. Any status change stamps lastChangeTime, so every
     * change to an item's status marks the map unsaved, and it is rebroadcast as STATUS_CHANGE
     * with the status name and item.
     */
    private AudioCacheManager.StatusListener cacheMapStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String item, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusChange = new Intent();
            statusChange.setAction("ixrilin.unnikrishnan.songs.AudioCache.broadcast.STATUS_CHANGE");
            statusChange.addCategory(Intent.CATEGORY_DEFAULT);
            statusChange.putExtra("ixrilin.unnikrishnan.songs.extra.STATUS", status.name());
            statusChange.putExtra("ixrilin.unnikrishnan.songs.extra.FILE", item);
            localBroadcastManager.sendBroadcast(statusChange);
            if (statusListener != null) {
                statusListener.onStatusChanged(item, status);
            }
        }
    };

    /**
     * Uses startService, not the foreground variant the saver gets. A repeat request for the file
     * in loadFilename is dropped, which lets switchCacheMap call this safely while a load is
     * running.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadFilename)) {
                // not already loading this file
                Intent startLoader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                startLoader.putExtra("ixrilin.unnikrishnan.songs.extra.FILENAME", filename);
                loadFilename = filename;
                startService(startLoader);
                if (filename.equals(queuedLoadFilename)) {
                    queuedLoadFilename = "";
                }
            } // else do nothing
        }
    }

    /**
     * Null-safe lookup: false when nothing is pending or the key is null.
     */
    final boolean isPendingDownload(String key) {
        boolean result = false;
        if (pendingDownloads != null) {
            if (key != null) {
                if (pendingDownloads.contains(key)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final void setItemOverwrite(String key, boolean overwrite) {
        if (cacheMap != null) {
            cacheMap.setCached(key, overwrite);
        }
    }

    /**
     * Both error broadcasts use the same action. This one sends an empty FILE and no
     * ERROR_MESSAGE, so receivers can tell it from broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("ixrilin.unnikrishnan.songs.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("ixrilin.unnikrishnan.songs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(error);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent error = new Intent();
        error.setAction("ixrilin.unnikrishnan.songs.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("ixrilin.unnikrishnan.songs.extra.ERROR_MESSAGE", errorMessage);
        error.putExtra("ixrilin.unnikrishnan.songs.extra.FILE", key);
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Shared by the saver and loader paths, so a CANCELLED broadcast does not say whether a save
     * or a load was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("ixrilin.unnikrishnan.songs.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("ixrilin.unnikrishnan.songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelled);
    }

    void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction("ixrilin.unnikrishnan.songs.AudioCache.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("ixrilin.unnikrishnan.songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(saved);
    }

    final void broadcastLoaded(String filename) {
        Intent loaded = new Intent();
        loaded.setAction("ixrilin.unnikrishnan.songs.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("ixrilin.unnikrishnan.songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loaded);
    }

    final void broadcastDeleted(String key, String path) {
        Intent deleted = new Intent();
        deleted.setAction("ixrilin.unnikrishnan.songs.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("ixrilin.unnikrishnan.songs.extra.FROM_URI", key);
        deleted.putExtra("ixrilin.unnikrishnan.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deleted);
    }

    /**
     * Emitted for downloads into the current map and, through the updater receiver, for downloads
     * recorded into other files.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent downloaded = new Intent();
        downloaded.setAction("ixrilin.unnikrishnan.songs.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("ixrilin.unnikrishnan.songs.extra.FROM_URI", key);
        downloaded.putExtra("ixrilin.unnikrishnan.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloaded);
    }

    void broadcastDownloading(String key, String path) {
        Intent downloading = new Intent();
        downloading.setAction("ixrilin.unnikrishnan.songs.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("ixrilin.unnikrishnan.songs.extra.FROM_URI", key);
        downloading.putExtra("ixrilin.unnikrishnan.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloading);
    }

    /**
     * Each bind returns a new binder wrapping this instance, which clients use to call the
     * AudioCacheManager methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions the "audio_cache" id
        // passed to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioManagerNotificationChannel;
            audioManagerNotificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioManagerNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerNotificationChannel.setShowBadge(false);
            audioManagerNotificationChannel.enableLights(false);
            audioManagerNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioManagerNotificationChannel);
        }

        // Replaces a missing map or the shared EMPTY placeholder, so listeners are never attached
        // to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = cacheMapStatusListener;

        // Each receiver is created and registered only once per instance, and all are local, so
        // only broadcasts from within this app reach them.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("ixrilin.unnikrishnan.songs.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("ixrilin.unnikrishnan.songs.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("ixrilin.unnikrishnan.songs.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("ixrilin.unnikrishnan.songs.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("ixrilin.unnikrishnan.songs.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("ixrilin.unnikrishnan.songs.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("ixrilin.unnikrishnan.songs.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("ixrilin.unnikrishnan.songs.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // The name is reset when the saver receiver is registered, so no save starts out
                // as pending.
                saveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("ixrilin.unnikrishnan.songs.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("ixrilin.unnikrishnan.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("ixrilin.unnikrishnan.songs.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("ixrilin.unnikrishnan.songs.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("ixrilin.unnikrishnan.songs.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("ixrilin.unnikrishnan.songs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("ixrilin.unnikrishnan.songs.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save. The outcome of that save therefore never
     * reaches this instance, and lastSaveTime is not updated.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled below, because startSaver registers and hands over
        // that map.
        saveCurrentCacheIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // The listeners are detached first, so a map still held in the static registry no longer
        // calls back into this destroyed service.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each action has its own path: SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
     * name is given, DOWNLOAD passes its extras to downloadFile, and DELETE passes FROM_URI to
     * deleteFile. START and SET_ITEM only make sure the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("ixrilin.unnikrishnan.songs.AudioCache.action.START")) {
            // auto started
        } else if (action.equals("ixrilin.unnikrishnan.songs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
            // hasUnsavedChanges is true.
            if (intent.getBooleanExtra("ixrilin.unnikrishnan.songs.extra.ONLY_IF_CHANGED", false) == false || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("ixrilin.unnikrishnan.songs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("ixrilin.unnikrishnan.songs.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("ixrilin.unnikrishnan.songs.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("ixrilin.unnikrishnan.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("ixrilin.unnikrishnan.songs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("ixrilin.unnikrishnan.songs.extra.AUTOPLAY_INTENT");

            downloadFile(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("ixrilin.unnikrishnan.songs.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("ixrilin.unnikrishnan.songs.extra.FROM_URI");
            deleteFile(key);
        }
        // Not sticky: if the system kills the service it is not restarted until something starts
        // or binds it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
