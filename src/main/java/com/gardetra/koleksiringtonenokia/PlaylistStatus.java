/*
 * Lists the states of a manager's load, expand and save requests, from running to done, failed or
 * cancelled, plus UNKNOWN.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * Where a playlist manager stands with its last request. The managers keep its name in their
 * shared preferences and send it with their broadcasts.
 */
public enum PlaylistStatus {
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
