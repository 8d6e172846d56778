package ai.elbedor.shared.auth

/**
 * Завершает сессию с сообщением об её истечении.
 */
suspend fun expireSession(session: AppSession) {
    // Every call passes this same fixed message, whatever ended the session.
    session.endSession("Сессия истекла. Войдите заново.")
}
