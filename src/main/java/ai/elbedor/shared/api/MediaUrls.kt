package ai.elbedor.shared.api

import io.ktor.http.Url
import io.ktor.http.hostWithPortIfSpecified

/**
 * Разрешение «сырого» пути медиа-объекта в абсолютный URL.
 *
 * - пусто/`null` → `null`;
 * - уже абсолютный — вернуть как есть;
 * - протокол-относительный (`//host/...`) — `https:`;
 * - относительный — к протоколу и хосту из [apiBaseUrl].
 */
object MediaUrls {
    /**
     * Абсолютный URL медиа или `null`, если [raw] пуст.
     * [apiBaseUrl] нужен только для относительного пути — откуда берутся протокол и хост.
     */
    fun resolve(
        raw: String?,
        apiBaseUrl: String,
    ): String? {
        // Null and empty both yield null, and apiBaseUrl is not parsed for them.
        if (raw.isNullOrEmpty()) return null
        // Уже абсолютный.
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw
        // Протокол-относительный: `//cdn.example` → `https://cdn.example`.
        if (raw.startsWith("//")) return "https:$raw"
        // Относительный путь — к тому же домену, что и API.
        val base = Url(apiBaseUrl)
        // A slash is added only when missing, so no doubled slash appears.
        val path = if (raw.startsWith("/")) raw else "/$raw"
        return "${base.protocol.name}://${base.hostWithPortIfSpecified}$path"
    }
}
