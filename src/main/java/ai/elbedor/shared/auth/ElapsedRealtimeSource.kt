package ai.elbedor.shared.auth

import kotlin.time.Duration

/**
 * Production clock for [AppSession]: [elapsedRealtime] as a [Duration].
 */
internal val ElapsedRealtimeSource: () -> Duration = ::elapsedRealtime
