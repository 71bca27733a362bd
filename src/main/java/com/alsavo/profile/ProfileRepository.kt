package com.alsavo.profile

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Persiste o próprio perfil (apelido + avatar) e um cache local dos avatares
 * recebidos de outros nós.
 *
 * O avatar é guardado como JPEG comprimido (ver [setAvatar]) e identificado
 * pelos primeiros 16 caracteres hexadecimais do SHA-256 dos seus bytes.
 */
class ProfileRepository(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("proximit", Context.MODE_PRIVATE)

    val ownAvatarFile: File get() = File(appContext.filesDir, "avatar.jpg")
    /**
     * mkdirs runs on each access, so the directory is recreated if it was deleted.
     */
    private val cacheDir: File get() = File(appContext.filesDir, "avatars").apply { mkdirs() }
    private val albumsDir: File get() = File(appContext.filesDir, "albums").apply { mkdirs() }

    private val _nickname = MutableStateFlow(prefs.getString(KEY_NICK, null))
    val nickname: StateFlow<String?> = _nickname.asStateFlow()

    /** Incrementa toda vez que o próprio avatar é trocado com sucesso. */
    private val _avatarVersion = MutableStateFlow(0)
    val avatarVersion: StateFlow<Int> = _avatarVersion.asStateFlow()

    // ----- próprio avatar -----

    fun ownAvatarHash(): String? = prefs.getString(KEY_AVATAR_HASH, null)

    fun ownAvatarBytes(): ByteArray? = if (ownAvatarFile.exists()) ownAvatarFile.readBytes() else null

    fun setNickname(nick: String) {
        // Trimmed and cut to 24 characters. A blank result becomes null, and putting null removes
        // the key.
        val clean = nick.trim().take(24).ifBlank { null }
        prefs.edit().putString(KEY_NICK, clean).apply()
        _nickname.value = clean
    }

    /**
     * Copia a imagem escolhida para um JPEG 256x256, reduzindo a qualidade
     * para tentar ficar abaixo de [MAX_AVATAR_BYTES]. Recorta o centro
     * quadrado antes de redimensionar.
     */
    suspend fun setAvatar(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        try {
            // Returns false both when the uri can't be opened and when decodeStream can't decode
            // the image.
            val bitmap = appContext.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it)
            } ?: return@withContext false

            // Center crop: a 400x300 image gives side 300 with offsets x=50 and y=0.
            val side = min(bitmap.width, bitmap.height)
            val cropped = Bitmap.createBitmap(
                bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side,
            )
            val scaled = Bitmap.createScaledBitmap(cropped, 256, 256, true)

            var quality = 85
            var out: ByteArray
            // Tries quality 85, 70, 55 and 40. The next value, 25, fails quality > 30 and ends the
            // loop.
            do {
                val bos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos)
                out = bos.toByteArray()
                quality -= 15
            } while (out.size > MAX_AVATAR_BYTES && quality > 30)

            // Unlike album art, the last attempt is saved even if it is still above
            // MAX_AVATAR_BYTES.
            ownAvatarFile.writeBytes(out)
            // The hash is taken from the exact bytes written to the file, so a copy sent to others
            // verifies in saveCachedAvatar.
            prefs.edit().putString(KEY_AVATAR_HASH, hash(out)).apply()
            // Bumped only after the file and the hash are written, so an observer reacting to the
            // change sees both.
            _avatarVersion.update { it + 1 }
            true
        } catch (e: Exception) {
            Log.w(TAG, "setAvatar falhou: ${e.message}")
            false
        }
    }

    // ----- cache de avatares alheios -----

    /** Arquivo local pro avatar de determinado hash, ou null se ainda não recebido. */
    fun cachedAvatar(hash: String): File? {
        val f = File(cacheDir, "$hash.jpg")
        return if (f.exists()) f else null
    }

    /** Arte de álbum salva sob [key], ou null se ainda não existir. */
    fun cachedAlbum(key: String): File? {
        val f = File(albumsDir, "$key.jpg")
        return if (f.exists()) f else null
    }

    fun saveAlbum(key: String, bytes: ByteArray): File? {
        // Any write failure returns null instead of throwing.
        return runCatching {
            val f = File(albumsDir, "$key.jpg")
            f.writeBytes(bytes)
            f
        }.getOrNull()
    }

    /**
     * Salva bytes recebidos de outro nó, conferindo que o hash bate com o
     * esperado; se não bater, descarta e devolve null.
     */
    fun saveCachedAvatar(expectedHash: String, bytes: ByteArray): File? {
        // The file name is the hash, so every file written here matches its content's digest.
        if (hash(bytes) != expectedHash) {
            Log.w(TAG, "avatar recebido com hash divergente — descartado")
            return null
        }
        val file = File(cacheDir, "$expectedHash.jpg")
        file.writeBytes(bytes)
        return file
    }

    companion object {
        private const val TAG = "Proximit"
        private const val KEY_NICK = "nickname"
        private const val KEY_AVATAR_HASH = "avatar_hash"

        /** Tamanho máximo desejado do avatar comprimido, em bytes. */
        private const val MAX_AVATAR_BYTES = 20_000

        /**
         * Returns 16 lowercase hex characters, the first 8 bytes of the digest. Every side must
         * use this same format, or the comparison in saveCachedAvatar never matches.
         */
        fun hash(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            return digest.joinToString("") { "%02x".format(it) }.take(16)
        }
    }
}
