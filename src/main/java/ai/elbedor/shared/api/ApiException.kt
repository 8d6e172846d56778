package ai.elbedor.shared.api

/**
 * A request that did not succeed. When [fieldErrors] is non-empty it's a form-validation
 * failure; otherwise [serverMessage] is the server's error text. May also wrap a thrown
 * error — a transport failure or a decode failure — via [cause].
 */
class ApiException(
    val status: Int,
    val fieldErrors: List<FieldError> = emptyList(),
    val serverMessage: String? = null,
    cause: Throwable? = null,
    internal val isBackendError: Boolean,
) : Exception(cause) {
  /**
   * Callers outside this module can't set isBackendError, so here it is always false.
   */
  constructor(
      status: Int,
      fieldErrors: List<FieldError> = emptyList(),
      serverMessage: String? = null,
      cause: Throwable? = null,
  ) : this(status, fieldErrors, serverMessage, cause, false)

  /**
   * Friendly, user-facing description.
   *
   * The [serverMessage] text is shown verbatim; otherwise the first field error, otherwise a
   * Russian fallback chosen by [status].
   */
  override val message: String
    get() =
      when {
        // Checked before status, so transport() errors show their own text, and an empty string
        // falls through like null.
        !serverMessage.isNullOrEmpty() -> serverMessage
        // Only the first field error is shown; the rest stay in fieldErrors.
        fieldErrors.isNotEmpty() -> fieldErrors[0].detail
        // Status 0 means the server never answered; see transport().
        status == 0 -> NO_CONNECTION_MESSAGE
        status == 401 -> SESSION_EXPIRED_MESSAGE
        status == 429 -> "Слишком много попыток. Подождите минуту и попробуйте снова."
        else -> "Сервер Elbedor ответил HTTP $status."
      }

  companion object {
    // User-facing fallbacks (Russian) — app UI copy.
    const val NO_CONNECTION_MESSAGE = "Нет связи с сервером Elbedor. Проверьте подключение к сети."
    const val SESSION_EXPIRED_MESSAGE = "Сессия истекла. Войдите заново."
    /**
     * Used by userFacingMessage for throwables that are neither ApiException nor UserFacingError.
     */
    const val GENERIC_ERROR_MESSAGE = "Не удалось выполнить запрос. Попробуйте снова."

    // A request that never reached the server: no connectivity, DNS failure, timeout. Lets the UI
    // say "нет связи", not "сервер ответил".
    fun transport(cause: Throwable) =
        ApiException(0, serverMessage = NO_CONNECTION_MESSAGE, cause = cause)

    // The server answered with a body we couldn't parse into the expected type.
    fun unexpectedResponse(status: Int, cause: Throwable) =
        ApiException(status, serverMessage = "Неожиданный ответ сервера Elbedor.", cause = cause)
  }
}

// The text for any [Exception]: its message, else its string form.
fun Exception.userMessage(): String = message ?: toString()

// The user-facing text for a throwable: its [ApiException.message] when it is one (the canonical
// Russian), else its plain [UserFacingError.message] (already user-facing), else the generic retry
// copy. Callers render this verbatim rather than pattern-matching the exceptions themselves.
fun Throwable?.userFacingMessage(): String =
    when (val e = this) {
      is ApiException -> e.message
      is UserFacingError -> e.message
      else -> null
    } ?: ApiException.GENERIC_ERROR_MESSAGE
