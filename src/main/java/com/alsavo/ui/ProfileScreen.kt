/*
 * Compose screen where the user edits how nearby devices see them: photo, nickname, whether
 * current music is shared, and the app theme. Profile state is read from flows on
 * controller.profile and controller.nowPlayingTracker, and edits are written straight back through
 * the profile and controller setters. The avatar bitmap is decoded from profile.ownAvatarFile and
 * only re-read when avatarVersion emits a new value. Theme state is not held here: the caller
 * passes themeMode in and receives the chosen value through onThemeChange.
 */
package com.alsavo.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alsavo.ProximityController
import kotlinx.coroutines.launch

/**
 * themeMode is expected to be one of "system", "light" or "dark", and onThemeChange is only ever
 * called with one of those three strings.
 */
@Composable
fun ProfileScreen(
    controller: ProximityController,
    themeMode: String,
    onThemeChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val profile = controller.profile
    val nickname by profile.nickname.collectAsState()
    val avatarVersion by profile.avatarVersion.collectAsState()
    // The field is seeded once from nickname, with null becoming an empty string; since remember
    // has no key, later nickname emissions do not overwrite what the user is typing.
    var nickField by remember { mutableStateOf(nickname ?: "") }
    // setAvatar is launched in this scope, which is tied to the screen's composition and is
    // cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()

    // The picker returns a null uri when the user backs out, and in that case nothing is saved.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) scope.launch { profile.setAvatar(uri) } }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Seu perfil", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.size(16.dp))

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // decode só quando a versão do avatar muda, não a cada recomposição
            val avatar = remember(avatarVersion) {
                // If the file is missing or BitmapFactory cannot decode it, avatar is null and the
                // placeholder icon below is shown.
                val f = profile.ownAvatarFile
                if (f.exists()) BitmapFactory.decodeFile(f.path)?.asImageBitmap() else null
            }
            if (avatar != null) {
                Image(
                    bitmap = avatar,
                    contentDescription = "sua foto",
                    modifier = Modifier.size(96.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    Icons.Default.AccountCircle,
                    contentDescription = null,
                    modifier = Modifier.size(96.dp),
                    tint = MaterialTheme.colorScheme.outline,
                )
            }
            // ImageOnly limits the system picker to images, so videos cannot reach setAvatar.
            Button(onClick = {
                photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }) { Text("Escolher foto") }
        }

        Spacer(Modifier.size(24.dp))
        // Every keystroke is pushed to setNickname right away, with no trimming or debounce here,
        // so an emptied field sends an empty string.
        OutlinedTextField(
            value = nickField,
            onValueChange = {
                nickField = it
                profile.setNickname(it)
            },
            label = { Text("Apelido") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.size(12.dp))
        // Per this text, edits only reach other devices on their next connection, not on a link
        // that is already open.
        Text(
            "É assim que os outros aparelhos te veem no radar, no chat e no mapa. " +
                "A foto é reduzida (256px, ~20KB), viaja uma única vez por aparelho e fica em cache. " +
                "Mudanças valem a partir da próxima conexão.",
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.size(28.dp))
        Text("Música", style = MaterialTheme.typography.labelLarge)
        val ctx = LocalContext.current
        val nowPlaying by controller.nowPlayingTracker.track.collectAsState()
        // Seeded once from the controller and then kept locally: the switch updates both this
        // state and the controller, and the value is not re-read afterwards.
        var shareMusic by remember { mutableStateOf(controller.musicSharingEnabled()) }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text("Mostrar o que estou ouvindo", style = MaterialTheme.typography.bodyMedium)
                // The checks run in order. With sharing off, the first message shows even while a
                // track is playing. With sharing on but permission missing, the settings hint
                // shows instead of the track.
                val sub = when {
                    !shareMusic -> "quem está por perto não vê sua música"
                    !controller.musicPermissionGranted() -> "permita o acesso a notificações na tela que abriu"
                    // For a track with title "A" and artist "B" this gives "♪ A — B". With a null
                    // artist it gives just "♪ A".
                    nowPlaying != null -> nowPlaying!!.let { t ->
                        "♪ ${t.title}" + (t.artist?.let { " — $it" } ?: "")
                    }
                    else -> "nada tocando agora"
                }
                Text(
                    sub,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (shareMusic && nowPlaying != null) MaterialTheme.colorScheme.secondary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(
                checked = shareMusic,
                onCheckedChange = {
                    shareMusic = it
                    controller.setMusicSharing(it)
                    if (it && !controller.musicPermissionGranted()) {
                        // acesso à música exige "notification access" especial: leva à config
                        ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                    }
                },
            )
        }

        Spacer(Modifier.size(28.dp))
        Text("Tema", style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each pair maps the stored value to its on-screen label. If themeMode matches none of
            // the three values, no chip appears selected.
            listOf("system" to "Sistema", "light" to "Claro", "dark" to "Escuro").forEach { (value, label) ->
                FilterChip(
                    selected = themeMode == value,
                    onClick = { onThemeChange(value) },
                    label = { Text(label) },
                )
            }
        }
    }
}
