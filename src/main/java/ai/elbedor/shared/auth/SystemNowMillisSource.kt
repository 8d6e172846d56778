package ai.elbedor.shared.auth

/**
 * Production wall clock for [AppSession]: the device's current epoch-millis.
 */
internal val SystemNowMillisSource: () -> Long = ::systemNowMillis
