/*
 * Exercises the state BrowserLogin keeps for the browser round trip, using a MemorySecureStore, a
 * clock moved by hand and numbered states. browserLogin() builds an instance on the calling
 * coroutine scope from what BrowserLogin.load finds in the store, so calling it twice mimics a
 * process restart over the same storage.
 */
package ai.elbedor.shared.auth

import ai.elbedor.shared.storage.MemorySecureStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowserLoginTest {
    private val store = MemorySecureStore()
    /**
     * Milliseconds since the epoch, moved by hand in the tests.
     */
    private var now = 1_700_000_000_000L
    /**
     * Counts minted states, so they come out as state1, state2 and so on.
     */
    private var minted = 0

    private suspend fun CoroutineScope.browserLogin() =
        BrowserLogin(store, this, BrowserLogin.load(store), nowMillis = { now }, newState = { "state${++minted}" })

    @Test
    fun stateIsReusedBrieflyOutlivesTheProcessAndIsUsedOnce() = runBlocking {
        val login = browserLogin()
        val first = login.issue()
        // One millisecond before the reuse window ends, issue() returns the same state. At the
        // window's end it mints a new one.
        now += BrowserLogin.REUSE_WINDOW.inWholeMilliseconds - 1
        assertEquals(first, login.issue())
        now += 1
        val second = login.issue()
        assertNotEquals(first, second)

        // The returning link cold-starts the app: a new process reads the state back.
        val restarted = browserLogin()
        // Only the latest state survives the restart. The earlier state, a null state and a second
        // use of the latest one are all refused.
        assertFalse(restarted.consume(first))
        assertFalse(restarted.consume(null))
        assertTrue(restarted.consume(second))
        assertFalse(restarted.consume(second))
        // yield gives work launched on the runBlocking scope a turn before the store is checked.
        yield()
        assertNull(store.get(BrowserLogin.KEY))
    }

    @Test
    fun expiredStateIsRefusedAndForgotten() = runBlocking {
        val login = browserLogin()
        val state = login.issue()
        // Exactly TTL later counts as expired, and the refusal also removes the stored state.
        now += BrowserLogin.TTL.inWholeMilliseconds
        assertFalse(login.consume(state))
        yield()
        assertNull(store.get(BrowserLogin.KEY))

        // A clock that went back counts as expired too.
        val again = login.issue()
        // A clock set back before the issue time is treated as expired.
        now -= 1
        assertFalse(login.consume(again))
    }
}
