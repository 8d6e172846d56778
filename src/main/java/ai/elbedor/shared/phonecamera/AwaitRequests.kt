package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.CompletableJob

/** Suspends until the requests job has completed. */
internal suspend fun awaitRequests(requestsJob: CompletableJob) {
    // Returns only after the job is completed or cancelled elsewhere.
    requestsJob.join()
}
