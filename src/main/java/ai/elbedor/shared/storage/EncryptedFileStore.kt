package ai.elbedor.shared.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * [SecureStore] на основе одного файла, зашифрованного AES-GCM (AAD — байт версии формата);
 * ключ выдаёт [SecretKeyProvider]. Запись атомарна: tmp-файл, fsync, rename.
 *
 * Если ключ потерян ([KeyFailure.LOST]) или файл не разбирается, файл и ключ удаляются и
 * хранилище начинает с пустого состояния. Ошибки `TRANSIENT` пробрасываются; ошибки `UNKNOWN`
 * пробрасываются, пока не наберётся [MAX_FAILED_LAUNCHES] неудачных запусков подряд на
 * протяжении не меньше [MIN_FAILURE_SPAN], после чего файл тоже отбрасывается.
 */
class EncryptedFileStore(
    private val file: File,
    private val keys: SecretKeyProvider,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val retryPause: Duration = RETRY_PAUSE,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) : SecureStore {

    private val mutex = Mutex()

    /** Последний расшифрованный снимок; null — ещё не загружен. */
    private var cache: Map<String, String>? = null

    private val failedLaunches = FailedLaunches(File(file.path + ".failures"))

    override suspend fun get(key: String): String? = locked { values()[key] }

    override suspend fun set(key: String, value: String?) = locked {
        val current = values()
        val updated = when {
            // Null and "" both remove the key, so an empty string is never stored.
            value.isNullOrEmpty() -> current - key
            else -> current + (key to value)
        }
        // Unchanged maps are not rewritten to disk.
        if (updated != current) save(updated) else Unit
    }

    override suspend fun clear() = locked {
        deleteFile()
        failedLaunches.reset()
        // The cache is set to empty so the next read does not touch the disk.
        cache = emptyMap()
    }

    /**
     * The mutex covers the cache and the file together; the dispatcher switch happens inside the
     * lock.
     */
    private suspend fun <T> locked(block: suspend () -> T): T = mutex.withLock {
        withContext(dispatcher) { block() }
    }

    private suspend fun values(): Map<String, String> {
        cache?.let { return it }
        return load().also { cache = it }
    }

    private suspend fun load(): Map<String, String> {
        if (!file.exists()) {
            // Файла нет: прежние неудачные запуски к нему не относятся.
            failedLaunches.reset()
            return emptyMap()
        }
        val bytes = file.readBytes()
        // A file of header only or shorter has no ciphertext to authenticate; a foreign version
        // byte is dropped without trying the key.
        if (bytes.size <= HEADER_SIZE || bytes[0] != FORMAT_VERSION) return discard()
        // Счётчик неудачных запусков сбрасываем только после успешной расшифровки.
        val plaintext = decryptOrNull(bytes) ?: return discard()
        // Resets on successful decryption even if JSON decoding then fails; discard resets again
        // anyway.
        failedLaunches.reset()
        return try {
            decode(plaintext)
        } catch (e: IllegalArgumentException) {
            discard()
        }
    }

    /**
     * Расшифровать файл с одной повторной попыткой после паузы. null — данные следует отбросить:
     * ключ потерян либо ошибка `UNKNOWN` повторяется достаточно долго ([isKeyBroken]).
     * Ошибка `TRANSIENT` при повторной попытке пробрасывается.
     */
    private suspend fun decryptOrNull(bytes: ByteArray): ByteArray? {
        try {
            return decrypt(bytes)
        } catch (e: Exception) {
            // A lost key returns at once with no pause; every other error gets one retry after
            // retryPause.
            if (failureOf(e) == KeyFailure.LOST) return null
            delay(retryPause)
        }
        return try {
            decrypt(bytes)
        } catch (e: Exception) {
            when (failureOf(e)) {
                KeyFailure.LOST -> null
                KeyFailure.TRANSIENT -> throw e
                // Only UNKNOWN counts the launch as failed, and data is dropped only after 3 such
                // launches spanning at least 30 minutes.
                KeyFailure.UNKNOWN -> if (isKeyBroken()) null else throw e
            }
        }
    }

    /** Засчитывает этот запуск как неудачный и сообщает, подтверждена ли серия сбоев. */
    private fun isKeyBroken(): Boolean {
        val now = nowMillis()
        val streak = failedLaunches.countThisLaunch(now)
        return streak.count >= MAX_FAILED_LAUNCHES &&
            now - streak.firstFailureAt >= MIN_FAILURE_SPAN.inWholeMilliseconds
    }

    /**
     * Вердикт ошибки расшифровки. Несовпадение GCM-тега считается потерей ключа
     * ([KeyFailure.LOST]) независимо от того, что вернул бы `classify` провайдера.
     */
    private fun failureOf(error: Exception): KeyFailure =
        if (error is AEADBadTagException) KeyFailure.LOST else keys.classify(error)

    private fun discard(): Map<String, String> {
        file.delete()
        // A failing key deletion is ignored so discarding still yields an empty store.
        runCatching { keys.delete() }
        failedLaunches.reset()
        return emptyMap()
    }

    private suspend fun save(value: Map<String, String>) {
        // An empty map is stored as no file rather than as an encrypted "{}".
        if (value.isEmpty()) {
            deleteFile()
            cache = value
            return
        }
        val bytes = encryptRecovering(encode(value))
        file.parentFile?.mkdirs()
        // Пишем во временный файл и подменяем им основной, чтобы сбой посреди записи не испортил данные.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        FileOutputStream(temporary).use { stream ->
            stream.write(bytes)
            stream.fd.sync()
        }
        if (!temporary.renameTo(file)) throw IOException("Не удалось заменить ${file.name}")
        // The cache changes only after the rename succeeds, so a failed write leaves the old
        // snapshot.
        cache = value
    }

    private fun deleteFile() {
        // Если файл остался на месте, сообщаем об ошибке, а не молчим.
        if (!file.delete() && file.exists()) {
            throw IOException("Не удалось удалить ${file.name}")
        }
    }

    /**
     * Зашифровать с одной повторной попыткой. Если ключ потерян или файла ещё нет, ключ удаляется
     * и повторная попытка идёт с новым; иначе повтор выполняется после паузы с тем же ключом.
     */
    private suspend fun encryptRecovering(plaintext: ByteArray): ByteArray {
        try {
            return encrypt(plaintext)
        } catch (e: Exception) {
            when {
                keys.classify(e) == KeyFailure.LOST -> keys.delete()
                // An existing file may still decrypt with the current key, so it is kept; with no
                // file there is nothing to lose, so a fresh key is made.
                file.exists() -> delay(retryPause)
                else -> keys.delete()
            }
        }
        return encrypt(plaintext)
    }

    private fun encrypt(plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, keys.getOrCreate())
            // The version byte is authenticated, so a changed header byte fails with
            // AEADBadTagException, which counts as a lost key.
            updateAAD(byteArrayOf(FORMAT_VERSION))
        }
        // decrypt reads the IV at a fixed offset, so any other IV length would make the file
        // unreadable.
        val iv = cipher.iv.also { check(it.size == IV_SIZE) { "Неожиданная длина IV: ${it.size}" } }
        return byteArrayOf(FORMAT_VERSION) + iv + cipher.doFinal(plaintext)
    }

    private fun decrypt(bytes: ByteArray): ByteArray = Cipher.getInstance(TRANSFORMATION).run {
        // File layout is version byte, 12-byte IV at offset 1, then ciphertext with a 16-byte tag.
        // Example: map "{}" (2 bytes) gives 1 + 12 + 2 + 16 = 31 bytes.
        val spec = GCMParameterSpec(TAG_BITS, bytes, 1, IV_SIZE)
        init(Cipher.DECRYPT_MODE, keys.getOrCreate(), spec)
        updateAAD(byteArrayOf(FORMAT_VERSION))
        doFinal(bytes, HEADER_SIZE, bytes.size - HEADER_SIZE)
    }

    private fun encode(map: Map<String, String>): ByteArray =
        Json.encodeToString(serializer, map).encodeToByteArray()

    private fun decode(bytes: ByteArray): Map<String, String> =
        Json.decodeFromString(serializer, bytes.decodeToString())

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
        private const val HEADER_SIZE = 1 + IV_SIZE
        private const val FORMAT_VERSION: Byte = 1
        private val serializer: KSerializer<Map<String, String>> =
            MapSerializer(String.serializer(), String.serializer())

        /** Минимальная длительность серии неудачных запусков перед отбрасыванием файла. */
        val MIN_FAILURE_SPAN = 30.minutes

        /** Число неудачных запусков подряд, после которого файл отбрасывается. */
        const val MAX_FAILED_LAUNCHES = 3

        /** Пауза перед повторной попыткой шифрования или расшифровки. */
        val RETRY_PAUSE = 1.seconds
    }
}
