/*
 * Tracks, per peer tech name, how often the peer was seen and how many waves matched, stored as
 * one pipe-separated string per preferences key. Each record call reads the current entry, bumps
 * one counter and writes it back. all() parses every string value and sorts newest first.
 */
package com.alsavo.profile

import android.content.Context

/**
 * Registro local de cada pessoa (pelo ID técnico de sessão) que apareceu
 * perto de você, guardado nas preferências do aparelho.
 */
class EncounterLog(context: Context) {

    data class Entry(
        val encounters: Int = 0,
        val wavesMatched: Int = 0,
        val lastSeenMillis: Long = 0L,
        val displayName: String? = null // último nome visto
    )

    private val prefs = context.applicationContext
        .getSharedPreferences("encounters", Context.MODE_PRIVATE)

    /**
     * An unknown peer yields an all-zero Entry, so the first recordEncounter stores encounters=1.
     */
    fun get(peerTechName: String): Entry {
        val raw = prefs.getString(peerTechName, null) ?: return Entry()
        return parse(raw)
    }

    fun all(): List<Pair<String, Entry>> =
        prefs.all.mapNotNull { (key, value) ->
            (value as? String)?.let { key to parse(it) }
        }.sortedByDescending { it.second.lastSeenMillis }

    /**
     * A null displayName keeps the previously stored name instead of clearing it.
     */
    fun recordEncounter(peerTechName: String, displayName: String? = null) {
        val current = get(peerTechName)
        put(
            peerTechName,
            current.copy(
                encounters = current.encounters + 1,
                lastSeenMillis = System.currentTimeMillis(),
                displayName = displayName ?: current.displayName
            )
        )
    }

    /**
     * Refreshes lastSeenMillis but leaves encounters and the name unchanged.
     */
    fun recordWaveMatched(peerTechName: String) {
        val current = get(peerTechName)
        put(
            peerTechName,
            current.copy(
                wavesMatched = current.wavesMatched + 1,
                lastSeenMillis = System.currentTimeMillis()
            )
        )
    }

    /**
     * For example, Entry(3, 1, 1700, "x") is stored as "3|1|1700|x", and a null name leaves an
     * empty last field: "3|1|1700|".
     */
    private fun put(peerTechName: String, entry: Entry) {
        prefs.edit().putString(
            peerTechName,
            "${entry.encounters}|${entry.wavesMatched}|${entry.lastSeenMillis}|${entry.displayName ?: ""}"
        ).apply()
    }

    private fun parse(raw: String): Entry {
        // The name is the last field, so a "|" inside it stays part of the name.
        val parts = raw.split('|', limit = 4)
        // Missing or non-numeric fields fall back to zero, and an empty or blank name reads back
        // as null.
        return Entry(
            encounters = parts.getOrNull(0)?.toIntOrNull() ?: 0,
            wavesMatched = parts.getOrNull(1)?.toIntOrNull() ?: 0,
            lastSeenMillis = parts.getOrNull(2)?.toLongOrNull() ?: 0L,
            displayName = parts.getOrNull(3)?.takeIf { it.isNotBlank() }
        )
    }
}
