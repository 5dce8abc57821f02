package com.sollano.wear

import android.content.Context
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await

/** Forward a quick-log marker to every connected node on
 *  /glucose/action_log_event; payload is the action kind. */
internal suspend fun sendQuickLogToPhone(appContext: Context, actionKind: String) {
    // Any failure is swallowed, and one failed send stops the loop, so later nodes are skipped.
    runCatching {
        val nodes = Wearable.getNodeClient(appContext)
            .connectedNodes.await()
        val msgs = Wearable.getMessageClient(appContext)
        // With no connected nodes, nothing is sent.
        nodes.forEach { node ->
            msgs.sendMessage(node.id, WearGlucoseStore.PATH_ACTION_LOG_EVENT, actionKind.toByteArray()).await()
        }
    }
}
