/*
 * Declares suspending get, set and clear for string secrets by key.
 */
package ai.elbedor.shared.storage

/**
 * Cross-platform storage for secrets.
 */
interface SecureStore {
    suspend fun get(key: String): String?
    suspend fun set(key: String, value: String?)
    suspend fun clear()
}
