/*
 * Names the stages of a playlist's life. Loading, expanding and saving each have a running value,
 * result values and an error value; loading and expanding can also end cancelled.
 */
package com.dev.app.diana.hadda;

/**
 * Status of a section's playlist as its playlist manager moves through LOAD, EXPAND and SAVE.
 * The managers store the constant's name in their preferences and send it in the STATUS extra,
 * and readers turn it back with valueOf, so a constant must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded from a file within the maximum age. */
    FRESH,
    /** The file is older than the maximum age (or dated in the future); not loaded. */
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
