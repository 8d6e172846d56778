package ai.elbedor.shared.storage

import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.SecretKey

/**
 * Platform seam for getting, creating and deleting the secret key.
 */
interface SecretKeyProvider {
    @Throws(
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
    )
    /**
     * Returns the existing key or makes one; a thrown error can be passed to classify to tell a
     * lost key from a transient failure.
     */
    fun getOrCreate(): SecretKey
    fun delete()

    /** Tells what kind of failure an error from [getOrCreate] is; [KeyFailure.UNKNOWN] unless overridden. */
    fun classify(error: Throwable): KeyFailure = KeyFailure.UNKNOWN
}
