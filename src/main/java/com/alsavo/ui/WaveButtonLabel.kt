package com.alsavo.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alsavo.ProximityController

/** Texto do botão de aceno para cada estado (null = nenhum aceno ainda), nas palavras do mapa. */
@Composable
fun WaveButtonLabel(waveState: ProximityController.WaveState?) {
    Text(
        when (waveState) {
            null -> "👋 acenar"
            ProximityController.WaveState.SENT -> "aceno enviado"
            ProximityController.WaveState.RECEIVED -> "👋 acenar de volta"
            ProximityController.WaveState.MATCHED -> "🎉 aceno correspondido"
        }
    )
}
