package com.alsavo.profile

import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Busca a capa de um álbum (ou música) na iTunes Search API.
 * O resultado é guardado num cache local ([ProfileRepository.hash] +
 * [ProfileRepository.cachedAlbum]), então uma capa já baixada não é buscada de novo.
 */
object AlbumArtFetcher {

    private const val TAG = "Proximit"

    suspend fun fetch(profile: ProfileRepository, title: String, artist: String?): File? =
        withContext(Dispatchers.IO) {
            // A null artist gives the same key as an empty one, so both share one cache entry.
            val key = "online-" + ProfileRepository.hash("$title|${artist.orEmpty()}".toByteArray())
            profile.cachedAlbum(key)?.let { return@withContext it }

            try {
                // A null artist is left out, so the search term is just the title.
                val term = URLEncoder.encode(listOfNotNull(title, artist).joinToString(" "), "UTF-8")
                // The system property "proximit.musicSearchUrl" points this at another search server.
                val url = System.getProperty("proximit.musicSearchUrl", "https://itunes.apple.com/search") +
                    "?term=$term&media=music&limit=1"
                val json = (URL(url).openConnection() as HttpURLConnection).run {
                    connectTimeout = 4000; readTimeout = 4000
                    try { inputStream.bufferedReader().use { it.readText() } } finally { disconnect() }
                }
                // A missing or empty "results" array returns null instead of throwing.
                val first = JSONObject(json).optJSONArray("results")?.takeIf { it.length() > 0 }
                    ?: return@withContext null
                val art100 = first.getJSONObject(0).optString("artworkUrl100")
                    .takeIf { it.isNotBlank() } ?: return@withContext null
                // A URL ending in "100x100bb.jpg" becomes "300x300bb.jpg"; without that marker,
                // the URL is used unchanged.
                val art = art100.replace("100x100bb", "300x300bb") // versão maior

                val bytes = (URL(art).openConnection() as HttpURLConnection)
                    .run { connectTimeout = 4000; readTimeout = 4000; try { inputStream.use { it.readBytes() } } finally { disconnect() } }
                profile.saveAlbum(key, bytes)
            } catch (e: Exception) {
                // Any network, timeout or JSON failure ends here. Neither failures nor empty
                // results are saved, so a later call searches again.
                Log.i(TAG, "capa online falhou: ${e.message}")
                null
            }
        }
}
