/*
 * Holds the minute thresholds after which glucose data counts as stale for each display or source,
 * plus the no-data times for Lite's blackout notification and the watch alert.
 */
package org.sollano.ratemath

/** Glucose freshness limits shared across Lite surfaces. */
object Freshness {
    const val STALE_LITE_DISPLAY_MINUTES = 10L
    const val STALE_WATCH_MINUTES = 12L
    const val STALE_DEXCOM_MINUTES = 15L

    const val STALE_AHEADBLE_MINUTES = 13L

    const val STALE_PC_MINUTES = 12L

    /** Default floor for an uncategorized glucose source, in minutes. */
    const val STALE_DEFAULT_MINUTES = 22L

    /** Minutes without data before Lite's blackout notification. */
    const val LITE_BLACKOUT_NOTIFY_MINUTES = 20L

    /** Watch no-data alert window, matching the watch stale window. */
    const val WATCH_NO_DATA_ALERT_MINUTES = STALE_WATCH_MINUTES
}
