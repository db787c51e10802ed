/*
 * Runs playlist jobs on one background worker. It can load a saved playlist from a file, expand
 * the current playlist with tracks read from string-array resources, or save a playlist to a file.
 * Each job records its progress as a PlaylistStatus in a volatile field and in private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read it without a
 * service instance. Results go out as local broadcasts carrying a filename, playlist id or status.
 * A loaded or expanded playlist replaces the static current playlist, which later expand and save
 * jobs work on. Cancel intents are caught in onStartCommand before they are queued, and they flag
 * the loader and expander that the worker checks.
 */
package ixrilin.unnikrishnan.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593062371_cf158d89a3_PlaylistManager extends IntentService {

    private static final String PLAYLIST_MANAGER = "ixrilin.unnikrishnan.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "ixrilin.unnikrishnan.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "ixrilin.unnikrishnan.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "ixrilin.unnikrishnan.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "ixrilin.unnikrishnan.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "ixrilin.unnikrishnan.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "ixrilin.unnikrishnan.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "ixrilin.unnikrishnan.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "ixrilin.unnikrishnan.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "ixrilin.unnikrishnan.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "ixrilin.unnikrishnan.songs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "ixrilin.unnikrishnan.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "ixrilin.unnikrishnan.songs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "ixrilin.unnikrishnan.songs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "ixrilin.unnikrishnan.songs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "ixrilin.unnikrishnan.songs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "ixrilin.unnikrishnan.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "ixrilin.unnikrishnan.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "ixrilin.unnikrishnan.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day. This limit applies only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Shared by every instance in the process and changed only through setCurrentPlaylist. The
     * loaded and expanded broadcasts call it before sending.
     */
    private static Playlist currentPlaylist = null;  // one per app instance
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the serializer of the latest load or save job. savePlaylist reuses this field, so
     * onDestroy and a cancel intent act on whichever of those jobs ran last.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Expander expander;
    /**
     * broadcastError and broadcastPlaylistNotLoaded read this value, so it must be set before
     * either is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;  // used to enable this service (or the load or expand operations it calls) to be cancelled by foreign thread

    public Audioplayer_1593062371_cf158d89a3_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Audioplayer_1593062371_cf158d89a3_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "ixrilin.unnikrishnan.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.";
    }

    /**
     * The max age is set to 0, which loadPlaylist treats as no limit. A playlist loaded from this
     * intent is therefore never reported stale, whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1593062371_cf158d89a3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when there are no preferences or no status has been stored yet. Otherwise
     * the stored enum name is mapped back to its constant, so a value written by saveStatus comes
     * back exactly.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING also counts as loading, so a caller waiting for a playlist also waits out an
     * expansion.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;  // expanding may be followed by saving
    }

    /**
     * commit writes synchronously, so the new status is visible to readStatus as soon as setStatus
     * returns.
     */
    private void saveStatus(final String pref, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String playlistFilename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String playlistFilename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status in force at the time of the call. Every caller sets an ERROR_ or
        // CANCELLED_ status just before calling, and that is how receivers tell failures apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps two copies in step: the in-memory field, used by broadcasts and onDestroy, and the
     * persisted value, used by the static readers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // called before onHandleIntent
        // intended for working with the supplied intent, but instead used here to catch cancel actions
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread, while onHandleIntent handles queued intents
            // one at a time on the worker. Handling cancel here lets it reach the job already
            // running instead of waiting behind it.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.Serializer.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on, so it is queued and later reaches the empty
        // ACTION_CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // don't want to interrupt service while it's saving the loaded playlist
            if (loader != null && (loader.state == Playlist.Serializer.State.PENDING || loader.state == Playlist.Serializer.State.RUNNING)) {
                loader.state = Playlist.Serializer.State.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status, but only while it is
        // pending or running.
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day, while an explicit 0 turns off the age check
            // in loadPlaylist.
            final long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAge);
            // Any of the three cancel signals gives CANCELLED_LOADING, even if a playlist was
            // read. Otherwise a null playlist means loadPlaylist already stored NOT_FOUND, STALE
            // or ERROR_LOADING, and that status is sent in the not-loaded broadcast.
            if (!cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, playlistFilename);
                } else {
                    broadcastPlaylistNotLoaded(playlistFilename);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static current playlist. savePlaylist itself reports a null playlist or a
            // missing filename as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), playlistFilename);

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = getCurrentPlaylist();
            // Expansion starts from the current playlist, so a load or an earlier expand must have
            // succeeded first.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = null;
            if (currentPlaylist != null)
                playlistId = currentPlaylist.id;
            // Each id names a string-array resource, and the four arrays are handed to addTracks
            // together.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off here. A missing filename leaves the flag as
            // given, and savePlaylist then ends with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            // A cancel that arrived before this job started stops it before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, (currentPlaylist != null) ? currentPlaylist.id : null);
                return;
            } else if (currentPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The expander starts with the current playlist's id and name, and the
                    // metadata copied below keeps title, artwork, description and category in the
                    // expanded playlist.
                    expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null) {
                        final String[] artworkFilenames = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.title = currentPlaylist.title;
                        expander.artwork = currentPlaylist.artwork;
                        expander.description = currentPlaylist.description;
                        expander.category = currentPlaylist.category;
                        expandedPlaylist = expander.addTracks(artworkFilenames, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A cancel during addTracks or build is checked first, so it is reported as
            // CANCELLED_EXPANDING even when a playlist came back.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                // The order is status, then AudioService, then the broadcast, which also makes the
                // expanded playlist current. The optional save then writes that same playlist and
                // moves the status on to SAVING, then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
            }
            if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String playlistFilename) {
        if (playlist == null)
            return;
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before the broadcast goes out, so a receiver calling
        // getCurrentPlaylist sees the new one.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist == null)
            return;
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String playlistFilename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent here is whatever loadPlaylist left behind, which tells receivers why no
        // playlist came back.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only if it loaded, was not cancelled and is fresh enough. Each failure
     * stores its own status, except cancellation, which onHandleIntent turns into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.Serializer();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.state == Playlist.Serializer.State.FAILED) {
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                final long age = now - loader.timestamp;
                // A timestamp in the future (negative age) also counts as stale. With a one-day
                // maxAge of 86,400,000 ms, a file written 30 hours earlier gives an age of
                // 108,000,000 and is rejected. A maxAge of 0 skips this check.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException fileNotFoundException) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes a playlist to the named file and reports the outcome both as a status and as a
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The saver is stored in the loader field. Because the status is SAVING, onDestroy leaves
        // it running rather than cancelling it.
        loader = new Playlist.Serializer(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
