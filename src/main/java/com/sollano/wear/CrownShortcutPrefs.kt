/*
 * Stores the shortcut's enabled flag and target package in one private SharedPreferences file,
 * which the accessibility service reads on each Wallet event. Reads fall back to defaults when
 * nothing is stored, and writes use apply(), so they return at once and are saved asynchronously.
 */
package com.sollano.wear

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed state for the Crown shortcut.
 */
object CrownShortcutPrefs {
    private const val PREFS_NAME = "ahead_crown_shortcut"
    private const val KEY_ENABLED = "crown_shortcut_enabled"
    private const val KEY_TARGET_PACKAGE = "crown_shortcut_target_pkg"

    const val DEFAULT_TARGET_PACKAGE = "com.spotify.music"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean {
        // With no stored value this returns true, so the shortcut stays active until setEnabled
        // stores false.
        return prefs(context).getBoolean(KEY_ENABLED, true) // Default to enabled
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun getTargetPackage(context: Context): String {
        // The elvis turns getString's nullable return into a non-null String.
        return prefs(context).getString(KEY_TARGET_PACKAGE, DEFAULT_TARGET_PACKAGE) ?: DEFAULT_TARGET_PACKAGE
    }

    fun setTargetPackage(context: Context, packageName: String) {
        prefs(context).edit().putString(KEY_TARGET_PACKAGE, packageName).apply()
    }
}
