package ai.elbedor.shared.storage

/** A [SecureStore] held in memory, for the rules that keep their state in one. */
class MemorySecureStore : SecureStore {
    private val values = HashMap<String, String>()
    override suspend fun get(key: String): String? = values[key]
    override suspend fun set(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }
    override suspend fun clear() = values.clear()
}
