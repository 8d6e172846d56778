package ai.elbedor.shared.phonecamera

/** Аутентификация провалилась при публикации потока. */
class PublishAuthException(message: String = "auth", cause: Throwable? = null) : Exception(message, cause)
