/*
 * Picks the screen for a tab index, and each screen fills the whole area. As an
 * AnimatedContentScope extension, it can only be called inside an AnimatedContent content lambda.
 * Every screen gets the controller; radar and map also get the tracker, and the profile gets the
 * theme mode and its change callback.
 */
package com.alsavo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.alsavo.location.LocationTracker
import com.alsavo.ui.MapScreen
import com.alsavo.ui.OrbitsScreen
import com.alsavo.ui.PaposScreen
import com.alsavo.ui.ProfileScreen
import com.alsavo.ui.RadarScreen

// Conteúdo da aba selecionada; qualquer índice acima de 3 mostra o perfil
@Composable
internal fun AnimatedContentScope.ProximitAppTabContent(
    tab: Int,
    controller: ProximityController,
    locationTracker: LocationTracker,
    themeMode: String,
    onThemeChange: (String) -> Unit
) {
    when (tab) {
        0 -> RadarScreen(controller, locationTracker, Modifier.fillMaxSize())
        1 -> PaposScreen(controller, Modifier.fillMaxSize())
        // Unlike the radar call, this one passes the tracker first and the controller second.
        2 -> MapScreen(locationTracker, controller, Modifier.fillMaxSize())
        3 -> OrbitsScreen(controller, Modifier.fillMaxSize())
        else -> ProfileScreen(controller, themeMode, onThemeChange, Modifier.fillMaxSize())
    }
}
