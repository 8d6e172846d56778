package ai.elbedor.shared.storage

import java.io.File
import java.io.IOException

/**
 * Counts failed launches across process restarts, keeping the streak in a file as
 * "count firstFailureAt".
 */
internal class FailedLaunches(
    /**
     * Where the streak is kept between launches.
     */
    private val file: File,
) {
    /**
     * The streak already counted in this process, so only the first call per process counts.
     */
    private var counted: FailureStreak? = null

    /**
     * Claim this launch's failure and reply with the streak including it.
     *
     * Idempotent within a process, so it is safe to call more than once.
     */
    fun countThisLaunch(now: Long): FailureStreak = counted ?: next(read(), now).also { streak ->
        counted = streak
        // A failed write still counts the streak in this process, but the next launch will not see
        // it.
        try {
            file.writeText("${streak.count} ${streak.firstFailureAt}")
        } catch (e: IOException) {
        }
    }

    /**
     * Forget the streak, both in memory and on disk.
     */
    fun reset() {
        counted = null
        // The delete result is ignored, so a file that survives is read again on the next launch.
        file.delete()
    }

    /** Extend the episode, or begin one. */
    private fun next(previous: FailureStreak?, now: Long): FailureStreak = if (previous == null) {
        FailureStreak(count = 1, firstFailureAt = now)
    } else {
        // coerceAtMost keeps the earliest time when the clock moved back: a streak of 2 from 1000
        // and now 900 gives 3 from 900.
        FailureStreak(previous.count + 1, previous.firstFailureAt.coerceAtMost(now))
    }

    /**
     * Null when the file is missing, unreadable or malformed.
     */
    private fun read(): FailureStreak? {
        val text = try {
            file.readText()
        } catch (e: IOException) {
            return null
        }
        val parts = text.trim().split(' ')
        val count = parts.getOrNull(0)?.toIntOrNull()
        val firstFailureAt = parts.getOrNull(1)?.toLongOrNull()
        // Needs exactly two space-separated numbers: "3 1000" gives count 3 from 1000; anything
        // else restarts the streak at 1.
        return if (parts.size != 2 || count == null || firstFailureAt == null) {
            null
        } else {
            FailureStreak(count, firstFailureAt)
        }
    }
}
