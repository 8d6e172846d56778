package ai.elbedor.shared.routersetup

/** Text-frame socket the runner signals over. */
interface SetupSocket {
    suspend fun send(text: String)
    /** Suspends until the next text frame arrives. */
    suspend fun receive(): String
    /**
     * Not a suspend function, so cleanup code outside a coroutine can call it.
     */
    fun close()
}
