/*
 * Holds one shared playlist reference that both callbacks replace; the last call wins.
 */
package ixrilin.unnikrishnan.songs;

/**
 * Keeps the playlist that the audio side plays; the playlist manager hands it every playlist it
 * loads or expands.
 */
public class AudioService {

    /**
     * Volatile so that threads reading it see the last write.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
