/*
 * Tests the watch's preference helpers. It checks how long WearLowAckQuiet stays quiet after a low
 * is acknowledged. It checks that statePrefs writes to the plain fallback file when no keystore is
 * available. It checks that migrateLegacyPrefs copies typed values and keeps the legacy store when
 * the copy cannot be committed. setUp clears any earlier acknowledgement.
 */
package com.sollano.wear

import android.app.Application
import android.content.SharedPreferences
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class WearPrefsTest {
    private lateinit var app: Application

    @Before fun setUp() {
        app = freshWatch()
        WearLowAckQuiet.clear(app)
    }

    private fun prefs(name: String) = app.getSharedPreferences(name, 0)

    @Test fun lowAckQuietHoldsUntilSevereClearOrWorsen() {
        val now = System.currentTimeMillis()
        // After acknowledging at 70, 65 and 62 stay quiet. 35 is low enough to end the quiet, and
        // 75 has cleared the low.
        WearLowAckQuiet.acknowledge(app, now, 70)
        assertTrue(WearLowAckQuiet.isQuiet(app, 65, now))
        assertTrue(WearLowAckQuiet.isQuiet(app, 62, now))
        assertFalse(WearLowAckQuiet.isQuiet(app, 35, now))
        assertFalse(WearLowAckQuiet.isQuiet(app, 75, now))

        // The emulated clock and the time passed in are moved forward together, past
        // DROP_GRACE_MS. After that, the 62 that was quiet before ends the quiet, while 63 still
        // holds it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(WearLowAckQuiet.DROP_GRACE_MS + 60_000))
        val later = now + WearLowAckQuiet.DROP_GRACE_MS + 60_000
        assertTrue(WearLowAckQuiet.isQuiet(app, 63, later))
        assertFalse(WearLowAckQuiet.isQuiet(app, 62, later))

        WearLowAckQuiet.clear(app)
        assertFalse(WearLowAckQuiet.isQuiet(app, 65, later))
    }

    @Test fun statePrefsFallsBackToPlainFileWithoutKeystore() {
        statePrefs(app).edit().putString("auth_email", EMAIL).commit()
        assertEquals(EMAIL, prefs("ahead_wear_glucose_state_fallback").getString("auth_email", null))
    }

    @Test fun migrateCopiesTypedValuesAndKeepsLegacyWhenCommitFails() {
        val legacy = prefs("legacy")
        @Suppress("UNCHECKED_CAST")
        legacy.edit().putString("s", "x").putInt("i", 1).putLong("l", 2L).putFloat("f", 1.5f)
            .putBoolean("b", true).putStringSet("set", setOf("a", "b"))
            .putStringSet("mixed", setOf<Any>("a", 1) as Set<String>)
            .putString("__androidx_security_crypto_k", "key").commit()
        val enc = prefs("enc")
        var deleted = 0
        // Six keys are copied: s, i, l, f, b and set. The mixed set and the library's own key
        // entry are not copied. The legacy store is emptied, and the delete callback runs once.
        assertEquals(6, migrateLegacyPrefs(legacy, enc) { deleted++ })
        assertEquals(mapOf("s" to "x", "i" to 1, "l" to 2L, "f" to 1.5f, "b" to true, "set" to setOf("a", "b")), enc.all)
        assertTrue(legacy.all.isEmpty())
        assertEquals(1, deleted)

        legacy.edit().putString("s", "y").commit()
        // This store's commit always returns false. The migration then reports 0, legacy keeps
        // "y", and the callback is not called again, so deleted stays 1.
        val failing = object : SharedPreferences by prefs("enc2") {
            override fun edit() = object : SharedPreferences.Editor by prefs("enc2").edit() {
                override fun commit() = false
            }
        }
        assertEquals(0, migrateLegacyPrefs(legacy, failing) { deleted++ })
        assertEquals(mapOf("s" to "y"), legacy.all)
        assertEquals(1, deleted)
    }
}
