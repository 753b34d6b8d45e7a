package com.ixdelix.lagudangdutlawas.brkhy;

/**
 * Status of the playlist manager, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
	/**
	 * Stored and compared by name, so renaming a constant breaks values that are already stored.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	CANCELLED_LOADING,
	ERROR_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
