/*
 * Watches window-state changes from the Wallet package and, while the shortcut is enabled in
 * CrownShortcutPrefs, opens the stored target package on top of Wallet. onServiceConnected narrows
 * incoming events to that package and event type. onAccessibilityEvent then filters each event,
 * debounces it through lastInterceptMs, reads the target and passes it to launchTargetApp.
 * launchTargetApp builds an intent, wraps it in a PendingIntent and sends it, and calls
 * startActivity directly if sending throws. onKeyEvent only logs key-down codes.
 */
package com.sollano.wear

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * Accessibility service that detects Google Wallet window state events.
 *
 * When Google Wallet comes up (e.g. from a Crown double-press), this service
 * receives TYPE_WINDOW_STATE_CHANGED for the Wallet package and relaunches
 * the configured target app via PendingIntent, hiding Wallet behind it.
 */
class CrownShortcutAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "AheadCrownShortcut"
        private const val WALLET_PACKAGE = "com.google.android.apps.walletnfcrel"
        private const val SPOTIFY_PACKAGE = "com.spotify.music"
        private const val SPOTIFY_ACTIVITY = "com.spotify.wear.main.MainActivity"
        private const val DEBOUNCE_MS = 1500L
    }

    /**
     * Time of the last accepted Wallet event. It starts at 0, so the first event passes the
     * debounce check.
     */
    private var lastInterceptMs = 0L

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.i(TAG, "CrownShortcutAccessibilityService connected and listening")
        
        // Replaces the service configuration at runtime; packageNames limits delivered events to
        // the Wallet package, and FLAG_REQUEST_FILTER_KEY_EVENTS is what routes key events to
        // onKeyEvent.
        val info = AccessibilityServiceInfo().apply {
            eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
            feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            notificationTimeout = 20L
            flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS or
                    AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
            packageNames = arrayOf(WALLET_PACKAGE)
        }
        serviceInfo = info
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        val pkg = event.packageName?.toString() ?: return
        
        // Second package check on top of the packageNames filter, so an event from any other
        // package returns here.
        if (pkg != WALLET_PACKAGE) return

        // Read on every event, so a change through setEnabled takes effect without reconnecting
        // the service.
        if (!CrownShortcutPrefs.isEnabled(this)) {
            Log.d(TAG, "Google Wallet opened, but Crown Shortcut is disabled in Ahead settings.")
            return
        }

        val now = System.currentTimeMillis()
        // Example: an accepted event at 10000 ms and another at 11000 ms differ by 1000 < 1500, so
        // the second is dropped; one at 11600 ms differs by 1600 and is handled.
        if (now - lastInterceptMs < DEBOUNCE_MS) {
            Log.d(TAG, "Ignoring duplicate Google Wallet window event within debounce window")
            return
        }
        // Stamped before launching, so even a failed launch suppresses repeats for the next 1500
        // ms.
        lastInterceptMs = now

        val target = CrownShortcutPrefs.getTargetPackage(this)
        Log.i(TAG, "Crown double-press intercepted! Rerouting Google Wallet -> $target")
        launchTargetApp(target)
    }

    private fun launchTargetApp(targetPkg: String) {
        try {
            // This package gets an explicit component; any other package goes through
            // getLaunchIntentForPackage, which returns null when the package has no launch
            // activity, ending in the warning branch.
            val intent = if (targetPkg == SPOTIFY_PACKAGE) {
                Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    component = ComponentName(SPOTIFY_PACKAGE, SPOTIFY_ACTIVITY)
                    // NEW_TASK is needed because the start comes from a service context rather
                    // than an activity.
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
                }
            } else {
                packageManager.getLaunchIntentForPackage(targetPkg)?.apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
                }
            }

            if (intent != null) {
                // From API 34 the options bundle opts this send into a background activity start;
                // older versions pass no options.
                val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ActivityOptions.makeBasic().apply {
                        setPendingIntentBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                        )
                    }.toBundle()
                } else {
                    null
                }

                // FLAG_IMMUTABLE satisfies the mutability flag Android requires from API 31, and
                // FLAG_UPDATE_CURRENT refreshes the extras on a matching PendingIntent.
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    4201,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                try {
                    pendingIntent.send(
                        this,
                        0,
                        null,
                        null,
                        null,
                        null,
                        options
                    )
                    Log.i(TAG, "Successfully dispatched PendingIntent for $targetPkg")
                } catch (e: Exception) {
                    Log.w(TAG, "PendingIntent send failed, attempting direct startActivity fallback", e)
                    // The fallback reuses the same intent and options.
                    startActivity(intent, options)
                }
            } else {
                Log.w(TAG, "Could not resolve launch intent for $targetPkg")
            }
        } catch (t: Throwable) {
            // Catching Throwable keeps launch failures to a log entry inside the event callback.
            Log.e(TAG, "Failed to launch $targetPkg", t)
        }
    }

    override fun onInterrupt() {
        Log.i(TAG, "CrownShortcutAccessibilityService interrupted")
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            Log.d(TAG, "onKeyEvent: keyCode=${event.keyCode} (${KeyEvent.keyCodeToString(event.keyCode)})")
        }
        // The default implementation returns false, so key events are observed but never consumed.
        return super.onKeyEvent(event)
    }
}
