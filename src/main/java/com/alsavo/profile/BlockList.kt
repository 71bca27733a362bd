/*
 * Keeps the set of blocked tech names in shared preferences and mirrors it in a StateFlow for
 * observers. Block and unblock each build a new set, persist it, then publish it.
 */
package com.alsavo.profile

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lista local de pessoas bloqueadas, guardada nas preferências do aparelho.
 * O bloqueio funciona pelo ID técnico da pessoa.
 */
class BlockList(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("blocklist", Context.MODE_PRIVATE)

    private val _blocked = MutableStateFlow(prefs.getStringSet(KEY, emptySet())?.toSet() ?: emptySet())
    val blocked: StateFlow<Set<String>> = _blocked.asStateFlow()

    fun isBlocked(techName: String) = techName in _blocked.value

    fun block(techName: String) = save(_blocked.value + techName)

    fun unblock(techName: String) = save(_blocked.value - techName)

    /**
     * The preferences are written asynchronously while the flow updates at once. Blocking an
     * already-blocked name still rewrites the same set.
     */
    private fun save(names: Set<String>) {
        prefs.edit().putStringSet(KEY, names).apply()
        _blocked.value = names
    }

    companion object {
        private const val KEY = "names"
    }
}
