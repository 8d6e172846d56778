/*
 * Checks how AuthorizedApi handles rejected tokens against a local ElbedorServer. Each test gets a
 * fresh server, an ElbedorApi pointed at it, and an AuthorizedApi that has already signed in with
 * a server-issued code. Every token change the AuthorizedApi reports is collected in changes. The
 * first test expires the access token under two concurrent calls, and the second revokes all
 * sessions so the refresh itself fails.
 */
package ai.elbedor.shared.auth

import ai.elbedor.shared.api.ApiException
import ai.elbedor.shared.api.ElbedorApi
import ai.elbedor.shared.config.AppConfig
import ai.elbedor.shared.config.AppEnvironment
import ai.elbedor.shared.config.ConfigOverrides
import elbedorserver.ElbedorServer
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric: on the plain JVM the coroutines library would load android.os.Build from android-all and break it for later tests. */
@RunWith(RobolectricTestRunner::class)
class AuthorizedApiTest {
    private val server = ElbedorServer(File("stubs/elbedor-server.json")).start()
    private val api = ElbedorApi(AppConfig(AppEnvironment.PROD, ConfigOverrides(apiBaseUrl = server.apiBaseUrl, webUrl = server.webUrl)))
    private val changes = mutableListOf<AuthTokens?>()
    /**
     * runBlocking lets the property initializer sign in before any test runs. The starting tokens
     * are not reported, so changes begins empty.
     */
    private val authorized = runBlocking {
        AuthorizedApi(api, api.login(server.issueLoginCode()).tokens, onTokensChanged = { changes += it })
    }

    @After
    fun stop() {
        api.close()
        server.stop()
    }

    @Test
    fun rejectedAccessIsRefreshedOnceForConcurrentCallsThenRetried() = runBlocking {
        val before = authorized.tokens!!
        server.expireAccessTokens()
        // Both calls start before either one is awaited, so both meet the expired token together.
        val profile = async { authorized.profile() }
        val places = async { authorized.places() }
        assertEquals("Анна Смирнова", profile.await().fullName)
        assertEquals(listOf("Дом", "Дача"), places.await().map { it.title })
        // Each refresh reports its tokens: one report is one refresh.
        assertEquals(listOf(authorized.tokens), changes)
        assertNotEquals(before, authorized.tokens)
    }

    @Test
    fun refusedRefreshEndsTheSession() {
        server.revokeAllSessions()
        // The 401 surfaces as ApiException once the refresh is refused. The tokens are cleared and
        // reported once, as null.
        val error = assertThrows(ApiException::class.java) { runBlocking { authorized.profile() } }
        assertEquals(401, error.status)
        assertNull(authorized.tokens)
        assertEquals(listOf<AuthTokens?>(null), changes)
    }
}
