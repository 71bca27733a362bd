package com.alsavo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alsavo.uwb.UwbRangingManager

/** Card do chip UWB local: o que ele mede, ou que nada se sabe enquanto caps é null. */
@Composable
fun CapabilitiesCard(caps: UwbRangingManager.RangingCaps?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("UWB", style = MaterialTheme.typography.titleSmall)
            if (caps == null) {
                Text(
                    "Capacidades desconhecidas (sem chip UWB ou ainda não consultado)",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                fun yesNo(b: Boolean) = if (b) "sim" else "não"
                Text("Distância: ${yesNo(caps.distance)}", style = MaterialTheme.typography.bodyMedium)
                Text("Azimute: ${yesNo(caps.azimuth)}", style = MaterialTheme.typography.bodyMedium)
                Text("Elevação: ${yesNo(caps.elevation)}", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
