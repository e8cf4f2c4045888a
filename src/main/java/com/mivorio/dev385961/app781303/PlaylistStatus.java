/*
 * A plain enum that gives each action an in-progress value, a success value and an error value,
 * with cancelled outcomes for loading and expanding.
 */
package com.mivorio.dev385961.app781303;

/** Where the playlist manager stands with its last load, expansion or save; kept in its preferences. */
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
