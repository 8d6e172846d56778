/*
 * Tests LivePlaybackMachine on plain JVM time values: each test feeds it connection and player
 * events with explicit timestamps and compares the LiveCommand it returns and its status. The
 * first test follows the reconnect pauses, which double from 1 s to 16 s before the machine gives
 * up, and how the retry button or a playing stream resets them. The second test covers the
 * watchdog: a connect that never fills the buffer, a stall with a buffer that stops growing, and
 * falling too far behind the live edge. One machine is shared within each test, so every scenario
 * starts with onConnecting.
 */
package ai.elbedor.app.ui.live

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Test

class LivePlaybackMachineTest {
    /**
     * Distinct short messages, so the test can tell which reason a status carries.
     */
    private val messages = LiveMessages(unavailable = "unavailable", connectFailed = "failed", stalled = "stalled")
    private val machine = LivePlaybackMachine(messages)

    private fun reconnect(seconds: Int, forceRefresh: Boolean = false) = LiveCommand.Reconnect(seconds.seconds, forceRefresh)

    @Test
    fun failuresReconnectAfterGrowingPausesUntilTheBudgetIsSpent() {
        machine.onConnecting()
        // A denied manifest asks the reconnect to force a token refresh.
        assertEquals(reconnect(1, forceRefresh = true), machine.onError(manifestDenied = true))
        assertEquals(LiveStatus.Reconnecting(1), machine.status)
        // A second error before the reconnect starts is not counted again.
        assertEquals(LiveCommand.None, machine.onError())
        // Pauses double: 1 s, then 2, 4, 8 and 16 s; after those five reconnects, the next end
        // gives up with the stalled message.
        for (pause in listOf(2, 4, 8, 16)) {
            machine.onConnecting()
            assertEquals(reconnect(pause), machine.onError())
        }
        machine.onConnecting()
        assertEquals(LiveCommand.GiveUp, machine.onEnded())
        assertEquals(LiveStatus.Unavailable("stalled"), machine.status)

        // The retry button starts a fresh budget; a stream that plays clears the count too.
        machine.resetAttempts()
        machine.onConnecting()
        assertEquals(reconnect(1), machine.onError())
        machine.onConnecting()
        assertEquals(reconnect(2), machine.onError())
        machine.onConnecting()
        // Reaching ready resets the count, so the next failure pauses 1 s again.
        machine.onReady(0.seconds)
        assertEquals(LiveStatus.Playing, machine.status)
        assertEquals(reconnect(1), machine.onEnded())
    }

    @Test
    fun watchdogDropsADeadConnectOrAStalledBufferAndJumpsBackToTheEdge() {
        // With behind left null no LiveEdge is passed, and target defaults to 2 s.
        fun tick(at: Int, buffering: Boolean, buffered: Int, behind: Int? = null, target: Int = 2) =
            machine.onTick(at.seconds, buffering, buffered.seconds, behind?.let { LiveEdge(it.seconds, target.seconds) })

        machine.onConnecting()
        machine.onPlayerBuilt(Duration.ZERO)
        // Player built at 0 s with nothing buffered: still waiting at 20 s, reconnect at 21 s.
        assertEquals(LiveCommand.None, tick(20, buffering = true, buffered = 0))
        assertEquals(reconnect(1), tick(21, buffering = true, buffered = 0))

        machine.onConnecting()
        machine.onPlayerBuilt(30.seconds)
        machine.onReady(31.seconds)
        // Ready at 31 s, then buffering with the buffer stuck at 2 s: still tolerated at 52 s,
        // reconnect at 53 s.
        assertEquals(LiveCommand.None, tick(34, buffering = true, buffered = 1))
        assertEquals(LiveCommand.None, tick(40, buffering = true, buffered = 2))
        assertEquals(LiveCommand.None, tick(52, buffering = true, buffered = 2))
        assertEquals(reconnect(1), tick(53, buffering = true, buffered = 2))

        machine.onConnecting()
        machine.onPlayerBuilt(60.seconds)
        machine.onReady(61.seconds)
        // A 6 s target allows 4 + 2 * 6 + 2 = 18 s behind; a 2 s one the 12 s floor.
        assertEquals(LiveCommand.None, tick(64, buffering = false, buffered = 8, behind = 18, target = 6))
        assertEquals(LiveCommand.CatchUp, tick(67, buffering = false, buffered = 8, behind = 13))
        // After the catch-up at 67 s, none is issued at 96 s even at 40 s behind, but one is at 97
        // s, 30 s after the previous one.
        assertEquals(LiveCommand.None, tick(96, buffering = false, buffered = 8, behind = 40))
        assertEquals(LiveCommand.CatchUp, tick(97, buffering = false, buffered = 8, behind = 40))
    }
}
