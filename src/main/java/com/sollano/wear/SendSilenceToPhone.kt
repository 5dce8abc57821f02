package com.sollano.wear

import android.content.Context
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await

/** Send a /glucose/action_silence message to every connected node. Payload is the
 *  minutes as a string. */
internal suspend fun sendSilenceToPhone(appContext: Context, minutes: Int) {
    // Errors are dropped silently, and a failed send skips the remaining nodes.
    runCatching {
        val nodes = Wearable.getNodeClient(appContext)
            .connectedNodes.await()
        val msgs = Wearable.getMessageClient(appContext)
        // The payload is decimal UTF-8 text, so 30 minutes is sent as "30".
        nodes.forEach { node ->
            msgs.sendMessage(node.id, WearGlucoseStore.PATH_ACTION_SILENCE, minutes.toString().toByteArray()).await()
        }
    }
}
