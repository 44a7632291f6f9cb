/*
 * Names states for loading, expanding and saving a playlist, each with its results, errors and
 * cancellations, plus UNKNOWN.
 */
package cmo.BirthofTheProphet123;

/** Status of a playlist manager, also kept in its shared preferences by name. */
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
