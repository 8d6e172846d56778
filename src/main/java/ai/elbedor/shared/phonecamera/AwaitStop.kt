package ai.elbedor.shared.phonecamera

import kotlinx.coroutines.Job

/** Waits for the link job to finish. */
internal suspend fun awaitStop(link: Job) {
    // join never cancels link and returns however link ends, failure included.
    link.join()
}
