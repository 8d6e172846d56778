/*
 * Declares a checked-style exception whose underlying cause is optional and defaults to null.
 */
package ai.elbedor.shared.phonecamera

class PublisherUnavailableException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
