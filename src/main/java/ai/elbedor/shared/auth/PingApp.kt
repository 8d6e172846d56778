package ai.elbedor.shared.auth

/**
 * Пингует приложение через [AuthorizedApi].
 */
suspend fun pingAppSession(authorized: AuthorizedApi) {
    // Any failure from pingApp reaches the caller unchanged, with nothing caught here.
    authorized.pingApp()
}
