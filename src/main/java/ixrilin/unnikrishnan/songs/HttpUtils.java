/*
 * Opens a configured HttpURLConnection, compares a response's media type with a list, and copies a
 * response body into a file while reporting progress to a listener that can stop the transfer.
 * downloadToFile owns the connection it is given and disconnects it on every path, including a
 * thrown error.
 */
package ixrilin.unnikrishnan.songs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads over HttpURLConnection.
 */
public final class HttpUtils {

    /**
     * Called on the downloading thread; the interval and the total are set before the first byte
     * is read.
     */
    public interface ProgressListener {
        /**
         * Bytes between two onProgress calls.
         */
        int getProgressInterval();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long length);
    }

    private HttpUtils() {
    }

    /**
     * Returns null where the URL is not an HTTP one. Accept and User-Agent are sent when not null.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        // A malformed URL throws. A non-HTTP scheme such as file yields another kind of
        // URLConnection, and so null; https passes, since HttpsURLConnection extends
        // HttpURLConnection.
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection urlConnection = (HttpURLConnection) connection;
        urlConnection.setConnectTimeout(connectTimeout);
        urlConnection.setReadTimeout(readTimeout);
        // HttpURLConnection follows redirects only within one protocol, not from http to https or
        // back.
        urlConnection.setInstanceFollowRedirects(true);
        if (accept != null) {
            urlConnection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            urlConnection.setRequestProperty("User-Agent", userAgent);
        }
        return urlConnection;
    }

    /**
     * True when the response's media type, without its parameters, is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // For example, "Audio/MPEG; charset=x" becomes audio/mpeg before the comparison, and each
        // list entry is lowercased too.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.ROOT);
        for (String mimeType : mimeTypes) {
            if (contentType.equals(mimeType.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file. A status that is not 2xx throws; a listener that asks
     * to stop ends the transfer and removes the partial file. A transfer that fails, or ends short
     * of the length that the server announced, removes the partial file and throws.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try {
            int code = connection.getResponseCode();
            // getResponseCode connects if needed; a non-2xx status throws before the file is
            // opened, so no file is created.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // -1 when the server announced no length; the listener receives that value as it is.
            long length = connection.getContentLengthLong();
            listener.setTotalBytes(length);
            long interval = listener.getProgressInterval();
            long bytes = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // stopped is checked before the next read, so nothing more is read or written once
                // the listener asks to stop.
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    bytes += read;
                    // For example, an interval of 65536 with full 8192-byte reads reports at
                    // 65536, 131072 and so on; an interval of 0 or less reports after every read.
                    if (bytes - reported >= interval) {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
                // Skipped when the length is unknown or the transfer was stopped; a body longer
                // than announced is not checked.
                if (!stopped && length >= 0 && bytes < length) {
                    throw new IOException("Transfer ended after " + bytes + " of " + length + " bytes.");
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            if (stopped) {
                // A stopped transfer returns normally; only the listener's own answer tells the
                // caller that it stopped.
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
