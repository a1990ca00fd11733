/*
 * Names the stages the playlist manager goes through while loading, saving and expanding a
 * playlist, each with its outcomes; UNKNOWN covers the case where no stage is recorded yet.
 */
package com.soldetro.myheartwillgoon;

/**
 * The playlist manager's status, kept in its preferences so that screens can tell what it is
 * doing.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded a file younger than the age limit. */
    FRESH,
    /** Found a file older than the age limit. */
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
