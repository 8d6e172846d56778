package ai.elbedor.shared.storage

/**
 * Cross-platform key-value store for settings.
 */
interface SettingsStore {
    suspend fun read(): Map<String, String>
    /**
     * A null value removes that key; keys not in changes stay as they are.
     */
    suspend fun write(changes: Map<String, String?>)
}
