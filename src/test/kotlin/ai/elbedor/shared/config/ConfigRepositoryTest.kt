/*
 * Tests ConfigRepository.load, how AppConfig resolves overrides, and ConfigRepository.apply, all
 * against MemoryStore, an in-memory SettingsStore whose writes can be made to fail. load parses
 * and cleans the stored strings into an AppConfig. AppConfig falls back to the environment's URLs
 * when an override is unusable. apply writes the new config's entries and then holds the new
 * value.
 */
package ai.elbedor.shared.config

import ai.elbedor.shared.storage.SettingsStore
import java.io.IOException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the config is read, kept and resolved: the store's entries, the overrides and their fallbacks. */
@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryTest {
    /**
     * read returns a copy. write removes keys given null and sets the rest, and with failWrites
     * set it throws before touching entries.
     */
    private class MemoryStore(val entries: MutableMap<String, String> = mutableMapOf()) : SettingsStore {
        var failWrites = false
        override suspend fun read(): Map<String, String> = entries.toMap()
        override suspend fun write(changes: Map<String, String?>) {
            if (failWrites) throw IOException("disk full")
            changes.forEach { (key, value) -> if (value == null) entries.remove(key) else entries[key] = value }
        }
    }

    @Test
    fun loadingNormalizesTheOverridesAndDropsWhatCannotBeUsed() = runBlocking {
        val store = MemoryStore(mutableMapOf(
            Keys.ENVIRONMENT to "dev",
            Keys.API_BASE_URL to "  http://10.0.0.2:8000/api/v1 ",
            Keys.HLS_HOST to "https://media.example:8443/live",
            Keys.REQUEST_TIMEOUT to "0.2",
        ))
        // The URL override is trimmed and the web URL falls back to DEV's default. The HLS host
        // keeps only the host of its URL, and a 0.2 s timeout is raised to 1 s.
        val config = ConfigRepository.load(store, BuildType.RELEASE).config.value
        assertEquals(AppEnvironment.DEV, config.environment)
        assertEquals("http://10.0.0.2:8000/api/v1", config.apiBaseUrl)
        assertEquals(AppEnvironment.DEV.defaultWebUrl, config.webUrl)
        assertEquals("media.example", config.hlsHost)
        assertEquals(1.seconds, config.requestTimeout)

        for (timeout in listOf("0", "-1", "abc")) {
            // An unknown environment under a DEBUG build falls back to LOCAL. Each unusable
            // timeout is dropped from the overrides, and the default timeout applies.
            val dropped = ConfigRepository.load(MemoryStore(mutableMapOf(Keys.ENVIRONMENT to "staging", Keys.REQUEST_TIMEOUT to timeout)), BuildType.DEBUG)
            assertEquals(AppEnvironment.LOCAL, dropped.config.value.environment)
            assertNull(dropped.config.value.overrides.requestTimeout)
            assertEquals(AppConfig.DEFAULT_REQUEST_TIMEOUT, dropped.config.value.requestTimeout)
        }
    }

    @Test
    fun anInvalidOverrideIsKeptButTheEnvironmentsUrlIsUsed() {
        // Neither override is an http or https URL, so PROD's own URLs are used while the
        // overrides stay stored. The HLS host is taken from the resolved API URL.
        val config = AppConfig(AppEnvironment.PROD, ConfigOverrides(apiBaseUrl = "api.example", webUrl = "ftp://web.example"))
        assertEquals("https://api.vendor.example/api/v1", config.apiBaseUrl)
        assertEquals("https://app.vendor.example", config.webUrl)
        assertEquals("api.vendor.example", config.hlsHost)
    }

    @Test
    fun applyHandsTheOldConfigOverThenKeepsTheNewOneAndAFailedWriteKeepsTheOld() = runBlocking {
        val store = MemoryStore(mutableMapOf(Keys.API_BASE_URL to "http://a/api/v1", Keys.HLS_HOST to "h"))
        val repository = ConfigRepository.load(store, BuildType.RELEASE)
        val old = repository.config.value
        val seen = mutableListOf<AppConfig>()
        val next = AppConfig(AppEnvironment.LOCAL, ConfigOverrides(webUrl = " http://b ", requestTimeout = 2.5.seconds))
        // The callback receives the config being replaced.
        repository.apply(next) { seen += it }
        assertEquals(listOf(old), seen)
        // The store ends up holding only the new config's entries. The old API URL and HLS host
        // are removed, the web URL is trimmed and the timeout is written in seconds.
        assertEquals(mapOf(Keys.ENVIRONMENT to "local", Keys.WEB_URL to "http://b", Keys.REQUEST_TIMEOUT to "2.5"), store.entries)
        assertEquals("http://b", repository.config.value.overrides.webUrl)
        // A fresh load from the store yields the same config the repository holds.
        assertEquals(repository.config.value, ConfigRepository.load(store, BuildType.RELEASE).config.value)

        store.failWrites = true
        val current = repository.config.value
        // The write throws, and the repository keeps the config it had.
        assertThrows(IOException::class.java) { runBlocking { repository.apply(AppConfig(AppEnvironment.DEV)) {} } }
        assertEquals(current, repository.config.value)
    }
}
