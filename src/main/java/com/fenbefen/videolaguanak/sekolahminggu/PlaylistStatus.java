/*
 * Names the loading, expanding and saving steps of a playlist manager's request, each with its
 * outcomes.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Status of the last request of a playlist manager, kept in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
