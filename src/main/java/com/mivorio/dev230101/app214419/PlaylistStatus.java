/*
 * Because constants are stored by name, renaming or removing one leaves older stored names
 * matching no constant.
 */
package com.mivorio.dev230101.app214419;

/**
 * What the playlist manager is doing or last did; stored by name in preferences.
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
