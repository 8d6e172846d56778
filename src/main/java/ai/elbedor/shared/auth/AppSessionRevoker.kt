package ai.elbedor.shared.auth

/**
 * Ревокер для фонового отзыва: с замороженной парой токенов ничего не делает.
 */
internal val AppSessionRevoker: suspend (AuthTokens) -> Unit = { }
