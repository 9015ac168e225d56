/*
 * Values are grouped by request: the loading group runs from LOADING to CANCELLED_LOADING, then
 * come expanding and saving; saving has no cancelled value.
 */
package com.renbelix.narodnamuzika;

/**
 * Where a station's playlist service stands with its last load, expand or save request. The
 * services keep its name in their shared preferences and send it with their broadcasts.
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
