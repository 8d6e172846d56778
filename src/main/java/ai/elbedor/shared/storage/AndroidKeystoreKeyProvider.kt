package ai.elbedor.shared.storage

import android.os.Build
import android.security.KeyStoreException
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * AES-256-GCM key provider backed by the Android Keystore, usable as a [SecretKeyProvider] by
 * [EncryptedFileStore].
 */
class AndroidKeystoreKeyProvider(private val alias: String) : SecretKeyProvider {

    private val keyStore: KeyStore by lazy {
        // The Android Keystore is loaded with null since it takes no input stream; lazy, so it
        // opens on first use.
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }

    override fun getOrCreate(): SecretKey {
        // A missing alias gives null and a non-secret entry fails the cast; both lead to
        // generating a new key.
        val existing = keyStore.getKey(alias, null) as? SecretKey
        return existing ?: generate()
    }

    override fun delete() {
        keyStore.deleteEntry(alias)
    }

    /**
     * Classify a keystore error as [KeyFailure.LOST], [KeyFailure.TRANSIENT] or [KeyFailure.UNKNOWN].
     * Walks the cause chain (up to [MAX_CAUSE_DEPTH] entries) since the relevant exception may be
     * wrapped; on API 33+ the first [KeyStoreException] in the chain supplies the error code and the
     * transient flag.
     */
    override fun classify(error: Throwable): KeyFailure {
        // Bounded so a cyclic or very deep cause chain cannot be walked without end; 8 covers the
        // error plus seven causes.
        val chain = generateSequence(error) { it.cause }.take(MAX_CAUSE_DEPTH).toList()
        val permanentlyInvalidated = chain.any { it is KeyPermanentlyInvalidatedException }
        val keystoreErrorCode: Int?
        val isTransientFailure: Boolean
        // numericErrorCode and isTransientFailure exist only from API 33; below that, only
        // invalidation can mark the key LOST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val keyStoreException = chain.filterIsInstance<KeyStoreException>().firstOrNull()
            keystoreErrorCode = keyStoreException?.numericErrorCode
            isTransientFailure = keyStoreException?.isTransientFailure == true
        } else {
            keystoreErrorCode = null
            isTransientFailure = false
        }
        return keystoreFailure(permanentlyInvalidated, keystoreErrorCode, isTransientFailure)
    }

    private fun generate(): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_SIZE_BITS)
            .build()
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // The key is created inside the keystore under this alias, so the next getOrCreate finds
        // it.
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_SIZE_BITS = 256
        const val MAX_CAUSE_DEPTH = 8
    }
}
