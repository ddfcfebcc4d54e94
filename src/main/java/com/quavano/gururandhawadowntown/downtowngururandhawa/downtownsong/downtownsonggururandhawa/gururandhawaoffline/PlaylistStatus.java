/*
 * Three in-progress states, LOADING, EXPANDING and SAVING, sit beside outcome states for results,
 * errors and cancellations; only loading and expanding have a cancelled state.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * What the playlist manager is doing or last did. Stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
