/*
 * Phases a playlist manager reports, grouped by operation: loading, expanding and saving, each
 * with its outcomes, plus UNKNOWN before any.
 */
package torvevio.qadima.zaman;

/**
 * Status of a playlist manager, stored by its setStatus and sent in its broadcasts.
 */
public enum PlaylistStatus {

	UNKNOWN,

	LOADING,
	STALE,
	FRESH,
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
