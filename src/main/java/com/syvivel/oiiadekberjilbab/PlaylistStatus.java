package com.syvivel.oiiadekberjilbab;

/**
 * Where the playlist manager stands with its last LOAD, EXPAND or SAVE; stored by name in shared
 * preferences and read back through Audio509510_PlaylistManager.getStatus.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
