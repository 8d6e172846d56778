package ai.elbedor.shared.api

import ai.elbedor.shared.auth.AuthTokens
import ai.elbedor.shared.auth.MobileLoginResponse
import ai.elbedor.shared.config.AppConfig
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import java.util.concurrent.CancellationException
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Thin Elbedor REST client (Ktor). Endpoint paths are relative to
 * [AppConfig.apiBaseUrl] and are written without a leading slash.
 * Non-2xx responses and transport failures surface as [ApiException].
 */
class ElbedorApi(
    val config: AppConfig,
    /**
     * Optional Ktor engine override (defaults to the platform engine).
     */
    engine: HttpClientEngine? = null,
) : AutoCloseable {

    /**
     * Both branches apply the same configure(), so an injected engine gets the same timeouts and
     * status handling.
     */
    private val http: HttpClient = if (engine != null) {
        HttpClient(engine) { configure() }
    } else {
        HttpClient { configure() }
    }

    private fun HttpClientConfig<*>.configure() {
        // We map every status code to a typed result ourselves, so don't let
        // Ktor throw on non-2xx.
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = config.requestTimeout.inWholeMilliseconds
            socketTimeoutMillis = config.requestTimeout.inWholeMilliseconds
            // With a 10 s requestTimeout, connect and socket each get 10000 ms and the whole
            // request gets 20000 ms.
            requestTimeoutMillis = (config.requestTimeout * REQUEST_TIMEOUT_FACTOR).inWholeMilliseconds
        }
    }

    /** Close the underlying [HttpClient]. */
    override fun close() = http.close()

    // -------------------------------------------------------------------
    // Public endpoint helpers
    // -------------------------------------------------------------------

    /** POST `auth/mobile/login/` - exchange a login code for tokens. */
    suspend fun login(code: String): MobileLoginResponse = request(
        method = HttpMethod.Post,
        path = "auth/mobile/login/",
        response = MobileLoginResponse.serializer(),
        body = jsonBody("code", code),
    )

    /**
     * POST `auth/token/refresh` - exchange the refresh token for new tokens,
     * keeping the given refresh token if the response carries none.
     */
    suspend fun refreshTokens(refresh: String): AuthTokens {
        val raw = request(
            method = HttpMethod.Post,
            path = "auth/token/refresh",
            response = RefreshResponse.serializer(),
            body = jsonBody("refresh", refresh),
        )
        // The fallback keeps the caller's token when the refresh field is absent or null.
        return AuthTokens(access = raw.access, refresh = raw.refresh ?: refresh)
    }

    /** POST `auth/logout` with the given refresh token. */
    suspend fun logout(refresh: String) {
        execute(
            method = HttpMethod.Post,
            path = "auth/logout",
            body = jsonBody("refresh", refresh),
        )
    }

    // -------------------------------------------------------------------
    // Core request machinery
    // -------------------------------------------------------------------

    /**
     * Issue a request and decode a JSON body into [T]. Throws [ApiException]
     * on any non-2xx status or on a response body that doesn't decode into [T].
     */
    internal suspend fun <T> request(
        method: HttpMethod,
        path: String,
        response: DeserializationStrategy<T>,
        query: List<Pair<String, String>> = emptyList(),
        body: JsonObject? = null,
        accessToken: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): T {
        val raw = execute(method, path, query, body, accessToken, extraHeaders)
        return try {
            json.decodeFromString(response, raw.body)
        } catch (decode: IllegalArgumentException) {
            throw ApiException.unexpectedResponse(raw.status, decode)
        }
    }

    /**
     * Issue a request and return the raw status + body, surfacing non-2xx as an
     * [ApiException]. The error body is parsed (best-effort) for the
     * `{errors,message}` shape.
     */
    internal suspend fun execute(
        method: HttpMethod,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        body: JsonObject? = null,
        // `null` means "send no Authorization header".
        accessToken: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): RawResponse {
        val raw = try {
            val response = http.request {
                url(apiUrl(config.apiBaseUrl, path, query))
                this.method = method
                accept(ContentType.Application.Json)
                accessToken?.let { bearerAuth(it) }
                extraHeaders.forEach { (name, value) -> header(name, value) }
                if (body != null) {
                    // The JsonObject is sent as its compact JSON text with an explicit JSON
                    // content type.
                    setBody(TextContent(body.toString(), ContentType.Application.Json))
                }
            }
            // The body is read inside the try, so a failure while streaming it also surfaces as a
            // transport error.
            val status = response.status.value
            RawResponse(status, response.bodyAsText())
        } catch (e: CancellationException) {
            throw e // never swallow coroutine cancellation
        } catch (t: Exception) {
            throw ApiException.transport(t)
        }
        // The status check sits outside the try, so the ApiException built here is not caught and
        // rewrapped as a transport failure.
        if (raw.status !in 200..299) throw errorFromBody(raw.status, raw.body)
        return raw
    }

    // -------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------

    class RawResponse(val status: Int, val body: String)

    @Serializable
    private data class RefreshResponse(val access: String, val refresh: String? = null)

    private fun errorFromBody(status: Int, text: String): ApiException {
        /**
         * Any body that does not decode, including an empty or non-JSON body, becomes null. That
         * yields no errors, a null message and isBackendError = false.
         */
        val parsed = runCatching { json.decodeFromString(FetchErrorBody.serializer(), text) }.getOrNull()
        val errors = parsed?.errors.orEmpty()
        val message = parsed?.message
        return ApiException(
            status = status,
            fieldErrors = errors,
            serverMessage = message,
            isBackendError = message != null || errors.isNotEmpty(),
        )
    }

    private fun jsonBody(key: String, value: String): JsonObject =
        buildJsonObject {
            // For example, jsonBody("code", "abc") produces {"code":"abc"}.
            put(key, value)
        }

    private companion object {
        /** Total request budget is twice the per-phase timeout. */
        const val REQUEST_TIMEOUT_FACTOR = 2

        /**
         * Unknown response fields are ignored, so extra server keys never fail decoding. Fields
         * that are missing and have no default still fail.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
