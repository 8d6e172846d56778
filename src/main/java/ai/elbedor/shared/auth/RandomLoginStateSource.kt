package ai.elbedor.shared.auth

/**
 * Production-источник случайного login-state для [AppSession].
 */
internal val RandomLoginStateSource: () -> String = ::randomLoginState
