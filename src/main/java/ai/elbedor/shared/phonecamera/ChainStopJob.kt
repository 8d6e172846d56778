package ai.elbedor.shared.phonecamera

import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/** Waits for the previous stop job, then delivers the pending stop; with a [timeout], the whole chain
 *  is abandoned once it runs out. */
internal suspend fun chainStopJob(timeout: Duration?, previous: Ref.ObjectRef<Job?>, pending: PendingStop?, mode: PhoneCameraMode, api: PhoneCameraApi) {
    val stops = suspend {
        // Each stop waits for the previous one, so stops are delivered in order.
        previous.element?.join()
        if (pending != null) mode.deliverStop(api, pending)
    }
    // The timeout also covers waiting on the previous stop; when it expires, the pending stop is
    // dropped.
    if (timeout == null) stops() else withTimeoutOrNull(timeout) { stops() }
}
