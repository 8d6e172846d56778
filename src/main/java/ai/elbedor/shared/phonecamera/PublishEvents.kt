package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.channels.Channel

/**
 * The event sink a live publish reports through.
 *
 * Once [detach] has been called, further events are dropped, so late
 * callbacks from a replaced publisher cannot reach the channel.
 */
class PublishEvents internal constructor(
    private val channel: Channel<Event>,
) {
    sealed interface Event {
        data object Connected : Event
        data class Bitrate(val bitsPerSecond: Long) : Event

        /** The stream closed; [error] is `null` when no error was reported. */
        data class Closed(val error: String?) : Event

        data class Unavailable(val message: String) : Event

        data object AuthFailed : Event
    }

    /** Cleared by [detach]; sends are ignored afterwards. */
    @Volatile private var isCurrent: Boolean = true

    fun connected() = send(Event.Connected)

    fun bitrate(bitsPerSecond: Long) = send(Event.Bitrate(bitsPerSecond))

    fun closed(error: String?) = send(Event.Closed(error))

    fun unavailable(message: String) = send(Event.Unavailable(message))

    fun authFailed() = send(Event.AuthFailed)

    /**
     * One-way: nothing sets isCurrent back to true, so a detached sink stays silent.
     */
    internal fun detach() { isCurrent = false }

    private fun send(event: Event) {
        // trySend never suspends the caller; on a full or closed channel it fails, and that result
        // is ignored, so the event is lost.
        if (isCurrent) channel.trySend(event)
    }
}
