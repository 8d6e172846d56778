package ai.elbedor.shared.auth

import ai.elbedor.shared.places.ElbedorPlace

/**
 * Загружает список мест одним вызовом через [AuthorizedApi].
 */
suspend fun loadPlaces(authorized: AuthorizedApi): List<ElbedorPlace> = authorized.places()
