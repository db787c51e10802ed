/*
 * Holds the items in an access-ordered LinkedHashMap: each get or put moves a key to the end, so
 * iteration starts at the least recently used key. Adding a key or merging goes through trim,
 * which drops keys from the front until the count fits size and deletes each dropped file, telling
 * deleteListener. Public methods lock the map itself. read and write share one binary layout, and
 * write keeps recency order so that read restores it.
 */
package ixrilin.unnikrishnan.songs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the remote URL), least recently used first. Past its size the
 * least recently used item's file is deleted and the item dropped. The one file format of a cache
 * list is read and written here.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * A size of 0 keeps nothing: a key that item adds is trimmed again at once, so a setter on
     * EMPTY changes an item the map no longer holds.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile DeleteListener deleteListener;
    public volatile AudioCacheManager.StatusListener statusListener;
    private final int size;
    /**
     * The third argument, true, makes the map access-ordered; containsKey does not count as an
     * access, while get and put do.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Puts the other map's items into this one; where both hold a key, the other's item stays.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // Each put counts as an access, so every key of the other map, shared or new, ends up
            // most recently used, in the other map's order.
            items.putAll(other.items);
        }
        trim();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    /**
     * Adds the item when new; the status listener hears of every change.
     */
    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        // Taken before item, which adds the key, so a new item is announced even when its status
        // equals the default READY.
        boolean isNew = !items.containsKey(key);
        CacheItem item = item(key);
        if (isNew || item.status != status) {
            item.status = status;
            AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItem.CacheItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Returns an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Each unknown key gets a fresh item that the map does not keep, so writing to it changes
        // nothing here.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : pathOf(key);
    }

    public String getTempPath(String key) {
        return getPath(key) + ".tmp";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/ixrilin.unnikrishnan.songs/files/audio").getAbsolutePath();
    }

    /**
     * Without a title set, the last segment of the key's path without its extension.
     */
    public synchronized String getShortTitle(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.shortTitle.length() > 0) {
            return item.shortTitle;
        }
        String title = Uri.parse(key).getLastPathSegment();
        if (title == null) {
            return key;
        }
        int dot = title.lastIndexOf('.');
        return dot > 0 ? title.substring(0, dot) : title;
    }

    public synchronized void setShortTitle(String key, String shortTitle) {
        item(key).shortTitle = shortTitle;
    }

    /**
     * Reads a cache list from the app file; FileNotFoundException when there is none.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // Items are put straight into the map without trim, so a file holding more items than
            // its size stays over size until the next key is added.
            AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.shortTitle = in.readUTF();
                // Put in file order, which write made least recently used first, so recency is
                // restored.
                map.items.put(key, item);
            }
            return map;
        }
    }

    public synchronized void write(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(size);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException, an IOException, on a string of more than
                // 65535 encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeUTF(item.shortTitle);
            }
        }
    }

    private String pathOf(String key) {
        // The key's hash in hex, such as ff for a hash of 255, keeps apart two URLs whose guessed
        // file names match, unless their hashes collide.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.path = pathOf(key);
            // The item is put first and trimmed after; since the new key is the newest, it is
            // dropped only when size is 0.
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // For example, size 2 with keys a, b, c in recency order removes a only; hasNext ends the
        // loop once the map is empty, which a negative size read from a file would otherwise
        // demand.
        while (items.size() > size && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            delete(entry.getKey(), entry.getValue().path);
        }
    }

    private void delete(final String key, final String path) {
        // An existing file is deleted on an AsyncTask, and the listener hears later on the main
        // thread. A missing file counts as deleted, and the listener is told at once, still inside
        // the caller's lock.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean result) {
                    tellDeleted(key, path, result);
                }
            }).execute(path);
        } else {
            tellDeleted(key, path, true);
        }
    }

    private void tellDeleted(String key, String path, boolean result) {
        DeleteListener listener = deleteListener;
        if (listener != null) {
            listener.onDeleted(key, path, result);
        }
    }
}
