/*
 * Because constants are stored by name, renaming or removing one leaves stored values that no
 * longer match any constant.
 */
package ixrilin.unnikrishnan.songs;

/**
 * What the playlist manager last did, stored in its preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
