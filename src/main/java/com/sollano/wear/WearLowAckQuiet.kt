/*
 * Keeps a low-alert quiet window in private SharedPreferences. acknowledge stores the wall-clock
 * end, a worsen baseline and an elapsed-realtime press stamp. isQuiet reads these back and hands
 * them to shouldStayQuiet, which decides for each reading, and clear wipes them.
 */
package com.sollano.wear

import android.content.Context
import android.os.SystemClock

/**
 * Wear-side low-glucose acknowledgement quiet. After the user acknowledges a
 * low, further low notifications are suppressed for [QUIET_MS], stored in the
 * watch's local SharedPreferences. The quiet ends early when a reading falls
 * below the severe floor (default [CRITICAL_FLOOR_MGDL]), reaches
 * [CLEAR_AT_MGDL], or — once [DROP_GRACE_MS] has passed since the press —
 * has dropped by [WORSEN_MARGIN_MGDL] or more from the acknowledged value.
 */
object WearLowAckQuiet {
  const val QUIET_MS: Long = 25L * 60L * 1000L
  const val CRITICAL_FLOOR_MGDL: Int = 40
  const val WORSEN_MARGIN_MGDL: Int = 8
  const val CLEAR_AT_MGDL: Int = 75
  // Time after the press during which a worsening reading does not end the quiet.
  const val DROP_GRACE_MS: Long = 10L * 60L * 1000L
  private const val PREFS_NAME = "ahead_wear_low_ack"
  private const val KEY_UNTIL = "quiet_until_ms"
  private const val KEY_BASE = "base_value"
  private const val KEY_ELAPSED_AT_PRESS = "elapsed_at_press_ms"

  // Pure so it can be unit-tested without a real Context or wall clock.
  // [sincePressMs]: time since the press measured on the elapsed-realtime
  // clock; when present it is used instead of wall-clock arithmetic, so a
  // wall-clock change can't stretch or shorten the quiet.
  fun shouldStayQuiet(
    nowMs: Long,
    quietUntilMs: Long,
    baseValue: Int,
    value: Int,
    severeFloor: Int = CRITICAL_FLOOR_MGDL,
    sincePressMs: Long? = null,
  ): Boolean {
    // The quiet holds only inside [quietUntilMs − QUIET_MS, quietUntilMs). With no acknowledgement
    // stored, quietUntilMs is 0, so this returns false.
    if (nowMs >= quietUntilMs) return false
    val quietStartMs = quietUntilMs - QUIET_MS
    if (nowMs < quietStartMs) return false
    // When the elapsed-clock span is known, a negative span or one of QUIET_MS or more ends the
    // quiet, even if the wall clock still falls inside the window.
    if (sincePressMs != null &&
        (sincePressMs < 0L || sincePressMs >= QUIET_MS)) {
      return false
    }
    // A reading below the severe floor always notifies, even during quiet.
    if (value < severeFloor) return false
    if (value >= CLEAR_AT_MGDL) return false
    val quietClock = sincePressMs ?: (nowMs - quietStartMs)
    // Example with base 70: inside the first 10 minutes any value from 40 to 74 stays quiet. After
    // that, 63 stays quiet (63 > 62) but 62 notifies. A base of 0 turns off the worsen check.
    return quietClock < DROP_GRACE_MS || baseValue <= 0 ||
      value > baseValue - WORSEN_MARGIN_MGDL
  }

  fun acknowledge(
    context: Context,
    nowMs: Long = System.currentTimeMillis(),
    baseValueOverride: Int? = null,
  ) {
    // Only a plausible mg/dL value is kept as the worsen baseline; 0 disables that check.
    val validBaseOrZero = baseValueOverride?.takeIf { it in WearMath.PLAUSIBLE_MIN_MGDL..WearMath.PLAUSIBLE_MAX_MGDL } ?: 0
    // Elapsed-clock press time, backdated by the same offset as nowMs.
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
      putLong(KEY_UNTIL, nowMs + QUIET_MS)
      putInt(KEY_BASE, validBaseOrZero)
      putLong(
        KEY_ELAPSED_AT_PRESS,
        SystemClock.elapsedRealtime() - (System.currentTimeMillis() - nowMs),
      )
    }.apply()
  }

  fun isQuiet(context: Context, value: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // -1 means no press was recorded, so shouldStayQuiet falls back to the wall clock.
    val quietStartedElapsed = prefs.getLong(KEY_ELAPSED_AT_PRESS, -1L)
    val sincePressMs = if (quietStartedElapsed >= 0L) {
      SystemClock.elapsedRealtime() - quietStartedElapsed
    } else {
      null
    }
    return shouldStayQuiet(
      nowMs = nowMs,
      quietUntilMs = prefs.getLong(KEY_UNTIL, 0L),
      baseValue = prefs.getInt(KEY_BASE, 0),
      value = value,
      sincePressMs = sincePressMs,
    )
  }

  fun clear(context: Context) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Skips the write when no quiet was ever stored.
    if (prefs.getLong(KEY_UNTIL, 0L) == 0L) return
    prefs.edit().clear().apply()
  }
}
