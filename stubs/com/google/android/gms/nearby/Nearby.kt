// Replacement for Nearby (Google Play services' Nearby Connections, play-services-nearby, is not served):
// each call gives a new ConnectionsClient on the in-memory medium of the caller's Application, so
// several independent clients ("phones") can meet inside one process.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.Medium
import java.util.WeakHashMap

object Nearby {
    // One medium per Application: the process on a phone; under Robolectric every test has its own.
    private val media = WeakHashMap<Context, Medium>()

    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient =
        ConnectionsClient(media.getOrPut(context.applicationContext) { Medium() })
}
