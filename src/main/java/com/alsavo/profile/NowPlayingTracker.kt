package com.alsavo.profile

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Lê a sessão de mídia ativa (o que o usuário está ouvindo) via
 * MediaSessionManager, usando o próprio serviço de notificação como listener.
 *
 * Requer o acesso especial "acesso a notificações" concedido pelo usuário —
 * sem ele, getActiveSessions() lança SecurityException e devolvemos null.
 */
class NowPlayingTracker(context: Context) {

    data class Track(
        val title: String,
        val artist: String?,
        val sourcePackage: String?,
        /** JPEG pequeno da arte do álbum, já comprimido. Pode ser null. */
        val artBytes: ByteArray? = null,
    )

    private val appContext = context.applicationContext

    private val _track = MutableStateFlow<Track?>(null)
    val track: StateFlow<Track?> = _track.asStateFlow()

    private var job: Job? = null

    fun hasPermission(): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(appContext)
            .contains(appContext.packageName)

    /** Começa a observar a sessão ativa periodicamente. */
    fun start(scope: CoroutineScope) {
        // Reuses a poll that is already running, so repeated calls never start a second loop.
        if (job?.isActive == true) return
        // Without notification access no loop starts, and track keeps its current value.
        if (!hasPermission()) return
        job = scope.launch {
            while (isActive) {
                refresh()
                delay(POLL_MILLIS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Cleared so observers don't keep showing the last track after polling ends.
        _track.value = null
    }

    private fun refresh() {
        try {
            val manager = appContext.getSystemService(MediaSessionManager::class.java) ?: return
            val component = ComponentName(appContext, MusicListenerService::class.java)
            val controllers = manager.getActiveSessions(component)
            // Pega a primeira sessão que está realmente tocando, se houver.
            val playing = controllers.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            val metadata = playing?.metadata
            // A paused session, missing metadata or a blank title all yield null, the same as
            // having no session.
            _track.value = if (playing != null && metadata != null) {
                val title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE)
                if (!title.isNullOrBlank()) {
                    Track(
                        title = title,
                        artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST),
                        sourcePackage = playing.packageName,
                        artBytes = extractArt(metadata),
                    )
                } else null
            } else null
        } catch (e: SecurityException) {
            // Acesso a notificações não foi concedido.
            Log.w(TAG, "sem acesso às sessões de mídia: ${e.message}")
            _track.value = null
        }
    }

    /**
     * Tenta tirar a arte de álbum do metadata (quando o player fornece) e
     * comprime pra ficar bem pequena; devolve null se não couber no limite.
     */
    private fun extractArt(metadata: MediaMetadata): ByteArray? {
        // Album art is preferred over generic art. With neither, the track is still published,
        // just without artBytes.
        val source: Bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: return null
        return try {
            // Scales straight to 256x256 without cropping, so non-square art is stretched.
            val scaled = Bitmap.createScaledBitmap(source, 256, 256, true)
            var quality = 80
            var out: ByteArray
            // Tries quality 80, 65, 50 and 35. After 35 the quality drops to 20, which fails
            // quality > 25, so 35 is the lowest quality used.
            do {
                val bos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos)
                out = bos.toByteArray()
                quality -= 15
            } while (out.size > MAX_ART_BYTES && quality > 25)
            // Art still over MAX_ART_BYTES at the lowest quality is dropped rather than kept
            // oversized.
            if (out.size > MAX_ART_BYTES) null else out
        } catch (e: Exception) {
            // A failed scale or compression only loses the art; the track itself is still
            // published.
            null
        }
    }

    companion object {
        private const val TAG = "Proximit"
        private const val POLL_MILLIS = 5_000L
        private const val MAX_ART_BYTES = 20_000
    }
}
