package ai.elbedor.shared.phonecamera

/** Capture publisher that reports its progress through [PublishEvents]. */
interface CallbackPublisher {
    /**
     * start receives the initial audio flag, and this changes it afterwards.
     */
    fun setAudioEnabled(enabled: Boolean)

    fun start(
        session: PublishSession,
        audioEnabled: Boolean,
        events: PublishEvents,
    )

    fun stop()
}
