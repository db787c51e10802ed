/*
 * Downloads one URL per queued request to a file on the IntentService worker thread and reports
 * each stage as a local broadcast carrying the request's own extras. onHandleIntent reads the
 * request, download resolves the target file, holds a Wi-Fi lock and streams the response through
 * HttpUtils, and DownloadProgress turns byte counts into progress broadcasts. Cancel requests are
 * handled in onStartCommand on the main thread, which sets the volatile mCancelled and the
 * listener's cancelled flag that the worker reads; onDestroy sets the same flags. mLbm must be set
 * in onCreate before anything is broadcast.
 */
package ixrilin.unnikrishnan.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a cancel request: onStartCommand acts on it, and onHandleIntent returns early when
     * it later dequeues it.
     */
    private static final String ACTION_CANCEL = "ixrilin.unnikrishnan.songs.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "ixrilin.unnikrishnan.songs.extra.FROM_URI";
    private static final String EXTRA_ACCEPT_HEADER = "ixrilin.unnikrishnan.songs.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "ixrilin.unnikrishnan.songs.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TO_PATH = "ixrilin.unnikrishnan.songs.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "ixrilin.unnikrishnan.songs.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "ixrilin.unnikrishnan.songs.extra.TIMESTAMP";

    /**
     * Keys added only to outgoing broadcasts, next to the copied request extras.
     */
    private static final String EXTRA_PROGRESS_BYTES = "ixrilin.unnikrishnan.songs.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "ixrilin.unnikrishnan.songs.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "ixrilin.unnikrishnan.songs.extra.ERROR_MESSAGE";

    private static final String BROADCAST_DOWNLOADING = "ixrilin.unnikrishnan.songs.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "ixrilin.unnikrishnan.songs.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "ixrilin.unnikrishnan.songs.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "ixrilin.unnikrishnan.songs.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "ixrilin.unnikrishnan.songs.FileDownloader.broadcast.ERROR";

    /**
     * State of the current download, written on the worker thread and read by onStartCommand on
     * the main thread, hence volatile.
     */
    private volatile String mFromUri;
    private volatile boolean mCancelled;
    private volatile long mTimestamp;

    /**
     * Replaced for every download, so a cancel flags only the transfer in progress.
     */
    volatile DownloadProgress mListener;
    LocalBroadcastManager mLbm;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Progress callback for a single download that sends PROGRESS broadcasts and returns its
     * cancelled flag as the result of each progress call.
     */
    final class DownloadProgress implements HttpUtils.ProgressListener {
        private String mUrl;
        private Intent mIntent;
        /**
         * Stays 0 until setTotalBytes is called, so early intervals and broadcasts see a total of
         * 0.
         */
        private long mTotalBytes;
        volatile boolean cancelled;
        DownloadProgress(String url, Intent intent) {
            mUrl = url;
            mIntent = intent;
        }

        /**
         * Worked numbers: a 100 MB total gives 5 MB steps, since 5% is above the 2 MiB (2,097,152
         * byte) floor; a 10 MB total gives 0.5 MB, so the floor wins and only about 5 updates are
         * sent; any total under about 40 MB yields fewer than 20.
         */
        @Override
        public final int getProgressInterval() {
            // Aim for at least 20 updates per download, but steps of no less than 2048 kB
            return Math.max((int)(0.05d * mTotalBytes), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // Once cancelled is set, no more progress broadcasts go out and every call returns
            // true.
            if (!cancelled) sendProgress(mUrl, bytesDownloaded, mTotalBytes, mIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long length) {
            mTotalBytes = length;
        }
    }

    /**
     * Returns the target file, or null when the URL or path is null or an IOException occurred
     * (after an ERROR broadcast); an IllegalArgumentException from an unguessable file name is
     * thrown to the caller.
     */
    private File download(String fromUri, String toFileName, String acceptHeader,
                          Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toFileName != null) {
            File out = new File(toFileName);
            // A directory target gets a name guessed from the URL, e.g. directory /sdcard/Music
            // and a URL ending in song.mp3 gives /sdcard/Music/song.mp3.
            if (out.isDirectory()) {
                String guessedName = URLUtil.guessFileName(fromUri, null, null);
                if (guessedName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                out = new File(out, guessedName);
            }
            // An existing file with overwrite off is returned without any network use or
            // DOWNLOADING broadcast, and is then reported as downloaded.
            if (!overwrite && out.exists()) {
                return out;
            }
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged; the download goes on without the lock.
                        e.printStackTrace();
                    }
                }

                // Send start intent
                String absolutePath = out.getAbsolutePath();
                // Sent before connecting, with the resolved absolute path rather than the
                // requested one.
                sendDownloading(fromUri, absolutePath, intent); // Broadcast

                // Actual download:
                mListener = new DownloadProgress(fromUri, new Intent(intent));
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection urlConnection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (urlConnection != null) {
                    // A rejected content type is thrown as FileNotFoundException so it takes the
                    // IOException path: ERROR broadcast and a null result.
                    if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(urlConnection, unacceptableMimeTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");
                    HttpUtils.downloadToFile(urlConnection, out, mListener);
                }
                // Also returned when a cancel stopped the transfer early; onHandleIntent checks
                // mCancelled first so that case is reported as CANCELLED.
                return out;

            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), intent); // Broadcast
            } finally {
                // In finally so the lock is dropped on success, IOException or any other
                // exception.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Request extras are copied first and the broadcast's own keys are put after, so
     * EXTRA_FROM_URI and EXTRA_TO_PATH replace any same-named request extras, e.g. a directory
     * path is replaced by the resolved file path.
     */
    private void sendDownloading(String fromUri, String absolutePath, Intent fillIntent) {

        Intent outIntent = new Intent(); //Lets us re add intent params before serialising
        outIntent.setAction(BROADCAST_DOWNLOADING);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (fillIntent != null) {
            outIntent.putExtras(fillIntent.getExtras());
        }

        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outIntent.putExtra(EXTRA_TO_PATH, absolutePath);
        mLbm.sendBroadcast(outIntent);
    }

    /**
     * total is 0 when the server length has not been set through setTotalBytes.
     */
    private void sendProgress(String fromUri, long progress, long total, Intent fillIntent) {

        Intent outIntent = new Intent(); //Lets us re add intent params before serialising
        outIntent.setAction(BROADCAST_PROGRESS);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (fillIntent != null) {
            outIntent.putExtras(fillIntent.getExtras());
        }

        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        outIntent.putExtra(EXTRA_TOTAL_BYTES, total);
        mLbm.sendBroadcast(outIntent);
    }

    private void sendDownloaded(String fromUri, String toFileName, Intent fillIntent) {

        Intent outIntent = new Intent(); //Lets us re add intent params before serialising
        outIntent.setAction(BROADCAST_DOWNLOADED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (fillIntent != null) {
            outIntent.putExtras(fillIntent.getExtras());
        }

        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outIntent.putExtra(EXTRA_TO_PATH, toFileName);
        mLbm.sendBroadcast(outIntent);
    }

    /**
     * putExtras(Intent) copies the request intent's extras, with the same effect as the Bundle
     * form used in the other send methods.
     */
    private void sendCancelled(String fromUri, Intent fillIntent) {

        Intent outIntent = new Intent(); //Lets us re add intent params before serialising
        outIntent.setAction(BROADCAST_CANCELLED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fillIntent != null) {
            outIntent.putExtras(fillIntent);
        }
        outIntent.putExtra(EXTRA_FROM_URI, fromUri);

        mLbm.sendBroadcast(outIntent);
    }

    /**
     * message may be null, since it comes from an exception's getMessage.
     */
    private void sendError(String fromUri, String message, Intent fillIntent) {

        Intent outIntent = new Intent(); //Lets us re add intent params before serialising
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fillIntent != null) {
            outIntent.putExtras(fillIntent);
        }
        outIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outIntent.putExtra(EXTRA_ERROR_MESSAGE, message);

        mLbm.sendBroadcast(outIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses mLbm, so this must run before any intent is handled, which the
        // service lifecycle guarantees.
        mLbm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a transfer still running on the worker sees the cancel at its next
        // progress callback and reports CANCELLED.
        mCancelled = true;
        if (mListener != null) {
            mListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents arrive here too, because onStartCommand hands them to super; they carry
        // no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        // Setup required parameters
        mFromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Kept so a later cancel request can be compared with this download's timestamp; 0 when
        // absent.
        mTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toFileName = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the request does not say otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Missing URL or path ends the request with an ERROR broadcast and no download.
        if (mFromUri == null || toFileName == null) {
            sendError(mFromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download the remote file and write it to the path
        File outFile = download(mFromUri, toFileName, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation takes precedence over a returned file; a null file without cancellation has
        // already produced an ERROR broadcast.
        if (mCancelled) {
            sendCancelled(mFromUri, intent);
        } else if (outFile != null) {
            sendDownloaded(mFromUri, outFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy with
        // the download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // Only a cancel older than the running download is ignored, e.g. cancel timestamp
                // 100 against download timestamp 200; a zero on either side always passes.
                boolean timestampValid = !(timestamp != 0 && mTimestamp != 0 && timestamp < mTimestamp);
                // A null URL cancels whatever is running; an empty URL never matches.
                if ((fromUri == null)
                        || (fromUri.length() > 0 && fromUri.equals(mFromUri) && timestampValid)) {
                    // Setting the volatile tells the downloader that it was flagged for
                    // cancellation by this command:
                    mCancelled = true;
                    // Also flag the running progress listener so the transfer stops; the worker
                    // broadcasts CANCELLED once it has:
                    if (mListener != null) {
                        mListener.cancelled = true;
                    }

                    // stopSelf ends the service, which runs onDestroy and its flagging once the
                    // current work stops.
                    this.stopSelf();
                }
            }
        }

        // Cancel intents still go to super, which queues them like any other intent;
        // onHandleIntent passes over them.
        return super.onStartCommand(intent, flags, startId);
    }
}
