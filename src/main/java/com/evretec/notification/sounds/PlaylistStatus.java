/*
 * Values come in groups, one per request: LOADING with its outcomes, EXPANDING with its outcomes,
 * and SAVING with its outcomes.
 */
package com.evretec.notification.sounds;

/**
 * Progress of the playlist manager's last load, expand or save request.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
