package ai.elbedor.shared.auth

import kotlinx.coroutines.Job

/**
 * Отзывает серверную сессию устройства (`logout`) и закрывает клиент в любом исходе.
 *
 * Перед `logout` дожидается завершения [stopping].
 */
suspend fun revokeAndClose(
    stopping: Job,
    detached: AuthorizedApi,
) {
    try {
        // logout starts only after stopping has completed.
        stopping.join()
        detached.logout()
    } finally {
        // Runs even if join or logout throws.
        detached.api.close()
    }
}
