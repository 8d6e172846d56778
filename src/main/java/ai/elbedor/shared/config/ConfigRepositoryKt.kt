@file:JvmName("ConfigRepositoryKt")

package ai.elbedor.shared.config

/** Flattens the config into storage entries; empty overrides and a missing timeout are stored as null. */
internal fun AppConfig.toStored(): Map<String, String?> = mapOf(
    Keys.ENVIRONMENT to environment.key,
    Keys.API_BASE_URL to overrides.apiBaseUrl.ifEmpty { null },
    Keys.WEB_URL to overrides.webUrl.ifEmpty { null },
    Keys.HLS_HOST to overrides.hlsHost.ifEmpty { null },
    Keys.REQUEST_TIMEOUT to overrides.requestTimeout?.let { (it.inWholeMilliseconds / 1000.0).toString() },
)
