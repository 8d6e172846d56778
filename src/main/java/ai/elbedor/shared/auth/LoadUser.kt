package ai.elbedor.shared.auth

/**
 * Загружает профиль владельца [authorized] одним вызовом через [AuthorizedApi].
 */
suspend fun loadUser(authorized: AuthorizedApi): ElbedorUser = authorized.profile()
