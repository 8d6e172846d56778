package ai.elbedor.app.phonecamera

/**
 * Publish failure other than an auth error: a stall past the timeout, or a reported failure.
 */
internal class PublishFailedException(reason: String) : Exception(reason)
