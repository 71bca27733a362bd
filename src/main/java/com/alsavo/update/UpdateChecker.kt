package com.alsavo.update

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checa se há versão mais nova no servidor de versões.
 * Best-effort: retorna null em caso de falha ou versão em dia.
 */
object UpdateChecker {
    private const val TAG = "Proximit"
    // The system property "proximit.updateUrl" points this at another server (e.g. the local stub).
    private val VERSION_URL
        get() = System.getProperty("proximit.updateUrl", "https://updates.example/version.json")

    data class UpdateInfo(val versionName: String, val url: String, val notes: String?)

    suspend fun check(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val conn = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
                // Connect and read timeouts apply separately, so a slow server can hold this for
                // about 6 seconds before null.
                connectTimeout = 3000
                readTimeout = 3000
            }
            val json = JSONObject(try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() })
            val current = context.packageManager
                .getPackageInfo(context.packageName, 0).longVersionCode
            // A missing or non-numeric versionCode throws and ends in null, as does any network or
            // JSON error.
            if (json.getInt("versionCode") > current) {
                // optString gives an empty string when notes is absent, so missing or blank notes
                // become null.
                UpdateInfo(
                    versionName = json.getString("versionName"),
                    url = json.getString("url"),
                    notes = json.optString("notes").ifBlank { null },
                )
            } else null
        } catch (e: Exception) {
            Log.i(TAG, "check de update pulado (fora do tailnet?): ${e.message}")
            null
        }
    }
}
