/*
 * Turns each name emitted into a string flow into a short toast saying that person liked your
 * song.
 */
package com.alsavo

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class LikeCollector(private val context: Context) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        Toast.makeText(context, "❤️ " + value + " curtiu sua música", Toast.LENGTH_SHORT).show()
    }
}
