/*
 * Supplies one process-wide SharedPreferences for the watch state. It tries an
 * EncryptedSharedPreferences store keyed by an AES-256-GCM Keystore master key, and uses a plain
 * private prefs file if that throws. Only when the encrypted store is built is an older plaintext
 * prefs file copied into it by migrateLegacyPrefs and then removed. All callers should go through
 * statePrefs so they share the cached instance.
 */
package com.sollano.wear

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File

private const val ENCRYPTED_PREFS_NAME = "ahead_wear_glucose_state_enc"
private const val FALLBACK_PREFS_NAME = "ahead_wear_glucose_state_fallback"
private const val LEGACY_PLAIN_PREFS_NAME = "ahead_wear_glucose_state"
private const val RESERVED_KEY_PREFIX = "__androidx_security_crypto_"

// Process-wide cache of the watch state prefs, built once under the lock.
@Volatile
private var cachedStatePrefs: SharedPreferences? = null
private val lock = Any()

fun statePrefs(context: Context): SharedPreferences {
    // Fast path without the lock; the volatile field makes an instance published by another thread
    // visible here.
    cachedStatePrefs?.let { return it }
    synchronized(lock) {
        // Checked again under the lock so that two threads racing past the fast path don't both
        // build the store.
        cachedStatePrefs?.let { return it }
        val appContext = context.applicationContext
        val encryptedResult = runCatching {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                appContext,
                ENCRYPTED_PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
        // The fallback store is cached like the encrypted one, so encryption is not retried again
        // in this process.
        val encrypted = encryptedResult.onFailure { t ->
            // Without Keystore support the state goes to a plain prefs file instead.
            logW("Keystore unavailable; watch state falls back to plain prefs", t)
        }.getOrNull()
            ?: appContext.getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE)

        // Legacy plaintext data is migrated only into the real encrypted store.
        if (encryptedResult.isSuccess &&
            File(appContext.filesDir.parentFile, "shared_prefs/$LEGACY_PLAIN_PREFS_NAME.xml")
                .exists()
        ) {
            // A migration failure is caught so the store is still returned and cached. The legacy
            // file then stays until a later process calls statePrefs again.
            runCatching {
                val legacy =
                    appContext.getSharedPreferences(LEGACY_PLAIN_PREFS_NAME, Context.MODE_PRIVATE)
                migrateLegacyPrefs(legacy, encrypted) {
                    appContext.deleteSharedPreferences(LEGACY_PLAIN_PREFS_NAME)
                }
            }.onFailure { t ->
                logW("Legacy watch prefs migration failed; leaving legacy file untouched", t)
            }
        }
        return encrypted.also { cachedStatePrefs = it }
    }
}

// Typed copy of the legacy entries into the encrypted store. The legacy file
// is deleted only after the copy and commit succeed; a failed commit keeps it
// intact for a later attempt.
fun migrateLegacyPrefs(
    legacyPrefs: SharedPreferences,
    encryptedPrefs: SharedPreferences,
    deleteLegacy: () -> Unit
): Int {
    // An empty legacy file has nothing to copy, so it is deleted at once and 0 is returned.
    val all = legacyPrefs.all
    if (all.isEmpty()) {
        deleteLegacy()
        return 0
    }
    val editor = encryptedPrefs.edit()
    var copied = 0
    for ((key, value) in all) {
        // Internal keyset entries of EncryptedSharedPreferences are never copied.
        if (key.startsWith(RESERVED_KEY_PREFIX)) continue
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Set<*> -> {
                // For example, a set holding "a" and 1 filters down to size 1 against 2 and is
                // skipped.
                val strings = value.filterIsInstance<String>().toSet()
                // Only sets made entirely of strings can be stored.
                if (strings.size != value.size) {
                    logW("Skipping non-string set for key $key during prefs migration")
                    continue
                }
                editor.putStringSet(key, strings)
            }
            else -> {
                logW("Skipping unsupported prefs type for key $key: ${value?.javaClass}")
                continue
            }
        }
        // Counts only the entries actually put into the editor, not the skipped ones.
        copied++
    }
    // If every entry was skipped, nothing is committed, yet the legacy file is still cleared and
    // deleted below.
    if (copied > 0 && !editor.commit()) {
        logW("Encrypted prefs commit failed during legacy migration; keeping legacy file")
        return 0
    }
    // The legacy contents are cleared before deleteLegacy runs, so the plaintext values are gone
    // even if the delete callback removes nothing.
    legacyPrefs.edit().clear().commit()
    deleteLegacy()
    if (copied > 0) logI("Migrated $copied keys from legacy plaintext to encrypted prefs")
    // statePrefs ignores this count.
    return copied
}

// Logging never throws: any failure from android.util.Log is swallowed.
private fun logW(msg: String, tr: Throwable? = null) {
    runCatching {
        if (tr != null) Log.w(WEAR_PREFS_TAG, msg, tr) else Log.w(WEAR_PREFS_TAG, msg)
    }
}

private fun logI(msg: String) {
    runCatching { Log.i(WEAR_PREFS_TAG, msg) }
}

/**
 * Shared by both log helpers; Kotlin allows this top-level constant to be declared after its use.
 */
private const val WEAR_PREFS_TAG = "WearPrefs"
