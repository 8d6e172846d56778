/*
 * Holds a failure streak's count and its first failure time.
 */
package ai.elbedor.shared.storage

internal class FailureStreak(val count: Int, val firstFailureAt: Long)
