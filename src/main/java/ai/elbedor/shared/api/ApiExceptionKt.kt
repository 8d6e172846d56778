package ai.elbedor.shared.api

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
