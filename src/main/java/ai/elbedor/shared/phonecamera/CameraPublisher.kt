package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.flow.StateFlow

/**
 * Unlike CallbackPublisher, audio on/off is read from a StateFlow during publishing.
 */
interface CameraPublisher {
    /**
     * Captures camera (and mic) and publishes to the given session. Suspends until the
     * stream ends.
     */
    suspend fun publish(
        session: PublishSession,
        audioEnabled: StateFlow<Boolean>,
        callbacks: PublishCallbacks,
    )
}
