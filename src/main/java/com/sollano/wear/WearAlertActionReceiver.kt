package com.sollano.wear

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Handles native Android notification actions on Pixel Watch.
 */
class WearAlertActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The helpers get the application context rather than the receiver's.
        val appContext = context.applicationContext
        // Intents with no action, or with an unknown action, do nothing.
        val action = intent.action ?: return

        when (action) {
            ACTION_SILENCE_30M -> {
                Log.i(TAG, "User tapped 'Silence 30m' on Pixel Watch notification")
                // Notifications on the watch are cleared before the phone is told.
                WearAlertNotifier.cancelAll(appContext)
                WearGlucoseStore.sendSilenceToPhone(appContext, minutes = 30)
            }
            ACTION_LOG_TREATED -> {
                // A missing kind is logged as "low_fix".
                val kind = intent.getStringExtra(EXTRA_EVENT_KIND) ?: "low_fix"
                Log.i(TAG, "User tapped 'Log Treated ($kind)' on Pixel Watch notification")
                WearAlertNotifier.cancelAll(appContext)
                // Logging a treatment also silences alerts for 30 minutes, the same as the Silence
                // action; the quick log comes after, so its status is the one shown.
                WearGlucoseStore.sendSilenceToPhone(appContext, minutes = 30)
                WearGlucoseStore.sendQuickLogToPhone(appContext, kind)
            }
        }
    }

    companion object {
        private const val TAG = "WearAlertActionRcvr"
        const val ACTION_LOG_TREATED = "com.sollano.wear.ACTION_LOG_TREATED"
        const val ACTION_SILENCE_30M = "com.sollano.wear.ACTION_SILENCE_30M"
        const val EXTRA_EVENT_KIND = "event_kind"
    }
}
