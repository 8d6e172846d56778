package ai.elbedor.shared.storage

import android.content.Context
import android.security.KeyStoreException
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Default [SecureStore] for Android: delegates to an [EncryptedFileStore] whose key lives in the
 * Android Keystore.
 *
 * One store per file path, process-wide: every [AndroidSecureStore] over the same file shares a
 * single [EncryptedFileStore], cached by the file's path. Only the application context is used.
 */
class AndroidSecureStore(context: Context) : SecureStore by processStore(context) {

    private companion object {
        const val FILE_NAME = "elbedor-secure-store"
        const val KEY_ALIAS = "elbedor.secure-store"
        private val stores = ConcurrentHashMap<String, EncryptedFileStore>()

        /**
         * Keyed by path so every instance over one file shares a single EncryptedFileStore rather
         * than writing it separately.
         */
        fun processStore(context: Context): EncryptedFileStore {
            // noBackupFilesDir keeps the file out of backups, since a restored file could not be
            // read without its keystore key.
            val file = File(context.applicationContext.noBackupFilesDir, FILE_NAME)
            return stores.computeIfAbsent(file.path) {
                EncryptedFileStore(file = file, keys = AndroidKeystoreKeyProvider(KEY_ALIAS))
            }
        }
    }
}

/**
 * Maps keystore error details to a [KeyFailure]. A permanently invalidated key, or numeric keystore
 * error code 6 or 7, counts as [KeyFailure.LOST]; otherwise a transient failure is
 * [KeyFailure.TRANSIENT] and anything else [KeyFailure.UNKNOWN].
 */
fun keystoreFailure(
    permanentlyInvalidated: Boolean,
    keystoreErrorCode: Int?,
    isTransientFailure: Boolean,
): KeyFailure = when {
    // Invalidation wins over any error code or transient flag.
    permanentlyInvalidated -> KeyFailure.LOST
    keystoreErrorCode == KeyStoreException.ERROR_KEY_DOES_NOT_EXIST -> KeyFailure.LOST
    keystoreErrorCode == KeyStoreException.ERROR_KEY_CORRUPTED -> KeyFailure.LOST
    // Only reached when nothing marked LOST; e.g. code 6 with the transient flag set still gives
    // LOST.
    isTransientFailure -> KeyFailure.TRANSIENT
    else -> KeyFailure.UNKNOWN
}
