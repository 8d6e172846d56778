package ai.elbedor.shared.live

import io.ktor.http.Url
import io.ktor.http.parseUrl

/**
 * Как плеер получает этот поток: playback-URL **и** bearer-токен, который плеер отправляет
 * заголовком `Authorization` при загрузке плейлиста.
 */
public class LivePlayback(
    public val url: String,
    public val accessToken: String,
) {
    /**
     * Разобранный URL плейлиста. По нему [authorizes] решает, для каких запросов плеер берёт
     * [authorization]; `null`, если [url] не разобрался.
     */
    private val manifest: Url? = parseUrl(url)

    /**
     * Значение `Authorization` для [accessToken] — готово к подстановке в заголовок плеера.
     * Строится в одном месте, чтобы Bearer-формат не дублировался по клиентам.
     */
    public val authorization: String
        get() = "Bearer $accessToken"

    /**
     * Можно ли отправлять [accessToken] в запросе к [requestUrl].
     *
     * Bearer уходит только на запрос с той же схемой, тем же хостом (без учёта регистра), тем же
     * портом и тем же путём, что у плейлиста; query и фрагмент не сравниваются.
     * Неразобранный [requestUrl] или плейлист Bearer не получает.
     */
    public fun authorizes(requestUrl: String): Boolean {
        // The playlist URL is parsed once at construction.
        val manifest = manifest ?: return false
        val request = parseUrl(requestUrl) ?: return false
        return request.protocol == manifest.protocol &&
            request.host.equals(manifest.host, ignoreCase = true) &&
            request.port == manifest.port &&
            request.encodedPath == manifest.encodedPath
    }

    /**
     * Намеренно БЕЗ токена, чтобы он не попадал в логи.
     */
    override fun toString(): String = "LivePlayback(url=$url)"
}
