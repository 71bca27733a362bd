package com.alsavo.nearby

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * Identidade do aparelho em rede.
 */
object DeviceIdentity {
    /** Prefixo de nome para sessões em segundo plano. */
    const val BG_PREFIX = "!bg:"

    /**
     * Nome que este aparelho anuncia: modelo (espaços viram hífens) + 4
     * primeiros caracteres do android_id, ou "0000" quando não há android_id.
     */
    @SuppressLint("HardwareIds")
    fun localName(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // take(4) gives fewer than four characters when the id is shorter; "0000" is used only
        // when getString returns null.
        val shortId = androidId?.take(4) ?: "0000"
        // Example: model "Model X" with android_id "a1b2c3" gives "Model-X-a1b2".
        return "${Build.MODEL.replace(' ', '-')}-$shortId"
    }

    /** Só o nome amigável, sem o prefixo BG_PREFIX. */
    fun displayName(endpointName: String): String =
        endpointName.removePrefix(BG_PREFIX)
}
