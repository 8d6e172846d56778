/*
 * Checks the router-setup rules: which URLs count as local targets, the order in which
 * LanDiscovery probes hosts, LanCookieJar's date parsing and cookie matching, PendingSetupStore's
 * one-day staleness, and how SetupRunner handles tickets, socket close codes, relayed router
 * requests, bind failures and cancel. SetupRunner cases go through the Setup harness, whose token
 * and socket queues are consumed one per connection attempt and whose fakes record tickets,
 * executed URLs and session expiries. Runs execute on a Default-dispatcher scope, so the test
 * waits on the state flow with timeouts or polls with eventually.
 */
package ai.elbedor.shared.routersetup

import ai.elbedor.shared.api.ApiException
import ai.elbedor.shared.storage.MemorySecureStore
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouterSetupRulesTest {
    /**
     * Shared by every SetupRunner a test builds; SupervisorJob keeps one failed run from
     * cancelling the others, and stop() cancels the scope after each test so hanging runs end.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun stop() = scope.cancel()

    @Test
    fun onlyLocalUrlsAreRouterTargets() {
        // Accepted: the 192.168/16, 10/8 and 172.16/12 private ranges, 100.64/10 shared address
        // space, 169.254/16 link-local, router host names in any letter case, and user info before
        // a private host.
        listOf(
            "http://192.168.1.1/", "https://10.0.0.1:8443/x", "http://172.31.255.1", "http://100.64.0.1",
            "http://169.254.1.1", "http://My.Keenetic.net/", "http://router.asus.com", "http://openwrt.lan:8080/a",
            "http://user@192.168.1.1/",
        ).forEach { assertTrue(it, isPrivateTarget(it)) }
        // Rejected: loopback by address or name, public hosts, schemes other than http and https,
        // an octet with a leading zero, addresses just outside a range (172.32 is past the /12,
        // 100.128 past the /10), a space in the path, and three URLs whose real host is not the
        // leading private address.
        listOf(
            "http://127.0.0.1/", "http://localhost/", "http://[::1]/", "http://example.com/", "ftp://192.168.1.1/",
            "http://192.168.01.1/", "http://172.32.0.1/", "http://100.128.0.1/", "http://8.8.8.8/",
            "http://192.168.1.1/a b", "http://192.168.1.1\\@example.com/", "http://192.168.1.1.example.com/",
            "http://192.168.1.1@example.com/",
        ).forEach { assertFalse(it, isPrivateTarget(it)) }
    }

    @Test
    fun discoveryProbesOnlyTheOwnLocalSubnetsAndRouterNames() {
        val wifi = LanInterface("wlan0", "192.168.1.5", "255.255.255.0", LanTransport.WIFI, 1)
        val ethernet = LanInterface("eth0", "10.1.2.3", "255.255.0.0", LanTransport.ETHERNET, 2)
        val cellular = LanInterface("rmnet0", "100.70.1.2", "255.255.255.0", LanTransport.CELLULAR, 3)
        val candidates = LanDiscovery.candidates(listOf(cellular, ethernet, wifi))

        // Wifi's /24 comes first although it was passed last: .1 and .254 lead, then the rest in
        // ascending order, skipping the phone's own .5.
        assertEquals(listOf("192.168.1.1", "192.168.1.254", "192.168.1.2", "192.168.1.3", "192.168.1.4", "192.168.1.6"), candidates.take(6))
        // Wifi gives 253 candidates (254 hosts less its own), so indices 253 to 255 are ethernet's
        // first three, in the same order.
        assertEquals(listOf("10.1.2.1", "10.1.2.254", "10.1.2.2"), candidates.subList(253, 256))
        assertEquals(listOf("10.1.2.253", "10.1.0.1") + LanDiscovery.ROUTER_NAMES, candidates.takeLast(5))
        assertEquals(253 + 254 + 3, candidates.size)
        assertTrue(candidates.none { it == "192.168.1.5" || it == "10.1.2.3" || it.startsWith("100.") })
        // The router-name targets at the end go through wifi even when ethernet is listed first.
        assertEquals(wifi, LanDiscovery.probeTargets(listOf(ethernet, wifi)).last().via)
        // With only a cellular interface not even the router names are probed.
        assertEquals(emptyList<String>(), LanDiscovery.candidates(listOf(cellular)))

        // Matched against the full /16 mask, not only the probed block; a host name goes through
        // wifi, and with only cellular no interface fits.
        assertEquals(ethernet, LanDiscovery.interfaceFor("10.1.200.7", listOf(ethernet, wifi)))
        assertEquals(wifi, LanDiscovery.interfaceFor("openwrt.lan", listOf(ethernet, wifi)))
        assertNull(LanDiscovery.interfaceFor("192.168.1.1", listOf(cellular)))
    }

    @Test
    fun cookieJarFollowsSetCookieAttributesAndDates() {
        // The result is epoch milliseconds, 784111777 seconds.
        var now = LanCookieJar.parseCookieDate("Sun, 06 Nov 1994 08:49:37 GMT")!!
        assertEquals(784111777000L, now)
        // A two-digit year with a full weekday name, and below a space-padded day with no zone,
        // give the same instant.
        assertEquals(now, LanCookieJar.parseCookieDate("Sunday, 06-Nov-94 08:49:37 GMT"))
        assertEquals(now, LanCookieJar.parseCookieDate("Sun Nov  6 08:49:37 1994"))
        // With no weekday or zone the time is read as GMT, and a leap day is valid.
        assertEquals(951782400000L, LanCookieJar.parseCookieDate("29 Feb 2000 00:00:00"))
        // Rejected: hour 24, an unknown month name, a missing year and a missing time.
        listOf("Sun, 06 Nov 1994 24:00:00 GMT", "Sun, 06 Foo 1994 08:49:37 GMT", "Sun, 06 Nov 08:49:37 GMT", "06 Nov 1994")
            .forEach { assertNull(it, LanCookieJar.parseCookieDate(it)) }

        // The jar reads now through this lambda on each call, so raising now later ages the stored
        // cookies.
        val jar = LanCookieJar { now }
        // Stored from /api/login: a cookie without Path gets /api as its path; old has already
        // expired and other names a domain the host is not in, so neither is kept.
        jar.store("http://openwrt.lan/api/login", listOf(
            "sid=abc; Path=/; Expires=Sun, 06 Nov 1994 09:49:37 GMT; HttpOnly",
            "lang=ru",
            "old=1; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT",
            "admin=1; Path=/admin",
            "tls=1; Path=/; Secure",
            "wide=1; Path=/; Domain=.openwrt.lan",
            "other=1; Path=/; Domain=example.lan",
        ))
        // /status gets neither lang (path /api), admin (path /admin) nor tls (Secure, so https
        // only).
        assertEquals("sid=abc; wide=1", jar.header("http://openwrt.lan/status"))
        // Longer paths come first; sid and wide, both on /, keep the order in which they were
        // stored.
        assertEquals("lang=ru; sid=abc; wide=1", jar.header("http://openwrt.lan/api/info"))
        // Over https the Secure cookie joins, and admin leads with the longest path.
        assertEquals("admin=1; sid=abc; tls=1; wide=1", jar.header("https://openwrt.lan/admin/x"))
        // A subdomain gets only the cookie that named a Domain; cookies set without one stay on
        // the exact host.
        assertEquals("wide=1", jar.header("http://a.openwrt.lan/api/info"))
        // Cookies already in the request come first and shadow the jar's sid; the jar adds only
        // names not yet present.
        assertEquals("sid=mine; x=2; lang=ru; wide=1", jar.header("http://openwrt.lan/api/info", "sid=mine; x=2"))

        // Max-Age=0 removes wide; Domain with or without the leading dot matches the same cookie.
        jar.store("http://openwrt.lan/", listOf("wide=; Path=/; Domain=openwrt.lan; Max-Age=0"))
        now += 3_600_000
        // now is exactly sid's Expires time, and a cookie at its expiry instant is no longer sent,
        // leaving only lang.
        assertEquals("lang=ru", jar.header("http://openwrt.lan/api/info"))
    }

    @Test
    fun pendingResultGoesStaleAfterADayAndKeepsItsSaveTime() = runBlocking {
        val store = MemorySecureStore()
        var now = 1_000L
        val pending = PendingSetupStore(store) { now }
        val done = SetupState(phase = SetupPhase.DONE, result = RESULT, bindPlaceId = 2)
        pending.save(done)

        now = 1_000L + 86_399
        // One short of the limit, load gives back exactly the saved state; from 86_400 after
        // saving it is stale.
        assertEquals(done, pending.load())
        now = 1_000L + 86_400
        // A new store over the same SecureStore loads the stale state and saves it again.
        val loaded = PendingSetupStore(store) { now }.let { restarted ->
            restarted.load()!!.also { restarted.save(it) }
        }
        assertTrue(loaded.resultStale)
        assertTrue(loaded.canStartOver)
        // The resave kept the original save time, so the state still reads stale.
        assertTrue(PendingSetupStore(store) { now }.load()!!.resultStale)

        // A freshly built state saved now starts a new day and reads back fresh.
        pending.save(done.copy(result = RESULT.copy()))
        assertFalse(PendingSetupStore(store) { now }.load()!!.resultStale)

        // Text that is not JSON makes load give null and delete the key.
        store.set(PendingSetupStore.KEY, "{not json")
        assertNull(pending.load())
        assertNull(store.get(PendingSetupStore.KEY))
    }

    @Test
    fun refusedSocketRefreshesOnceThenEndsTheSession() = runBlocking {
        // Refused, then accepted with the refreshed token.
        val retried = Setup(tokens = listOf("t1", "t2"), sockets = listOf(FakeSocket(closeCode = 4001), FakeSocket(DONE)))
        // The first socket closes with 4001 before any frame; the runner takes a second token and
        // a ticket for it, and the second socket finishes.
        assertEquals(SetupPhase.DONE, retried.run().phase)
        assertEquals(listOf("t1", "t2"), retried.tickets)
        assertEquals(0, retried.expired)

        // Refused twice: the session ends.
        val refused = Setup(tokens = listOf("t1", "t2"), sockets = listOf(FakeSocket(closeCode = 4001), FakeSocket(closeCode = 4001)))
        assertEquals(SetupRunner.SESSION_EXPIRED_MESSAGE, refused.run().errorMessage)
        // Polled, since the test does not assume the callback has run by the time the FAILED state
        // is seen.
        eventually { refused.expired == 1 }

        // The refresh gives the same token back, or none.
        assertEquals(SetupRunner.REFRESH_FAILED_MESSAGE, Setup(listOf("t1", "t1"), listOf(FakeSocket(closeCode = 4001))).run().errorMessage)
        val noRefresh = Setup(listOf("t1", null), listOf(FakeSocket(closeCode = 4001)))
        // A refresh that gives no token ends the session and reports it once; one that gives back
        // the same token fails with its own message instead.
        assertEquals(SetupRunner.SESSION_EXPIRED_MESSAGE, noRefresh.run().errorMessage)
        eventually { noRefresh.expired == 1 }

        // After a frame, 4001 is a failure of this run only.
        val late = Setup(listOf("t1", "t2"), listOf(FakeSocket(PROGRESS, closeCode = 4001)))
        // Once a frame has arrived, the run fails with no second ticket and no expiry.
        assertEquals(SetupPhase.FAILED, late.run().phase)
        assertEquals(listOf("t1"), late.tickets)
        assertEquals(0, late.expired)

        // A backend 401 on the ticket is a refusal; a 401 without a backend body is a lost connection.
        val ticketRefused = Setup(listOf("t1", "t2"), listOf(FakeSocket(DONE)), ticketError = ApiException(401, isBackendError = true))
        assertEquals(SetupPhase.DONE, ticketRefused.run().phase)
        // Without isBackendError the same 401 ends the run as a lost connection.
        val ticketLost = Setup(listOf("t1", "t2"), listOf(FakeSocket(DONE)), ticketError = ApiException(401))
        assertEquals(SetupRunner.CONNECTION_LOST_MESSAGE, ticketLost.run().errorMessage)
    }

    @Test
    fun routerRequestsStayInTheLocalNetwork() = runBlocking {
        // The first request targets loopback with a numeric id, the second a router name with a
        // string id.
        val socket = FakeSocket(
            """{"type":"http_request","id":1,"url":"http://127.0.0.1/api/login","method":"POST"}""",
            """{"type":"http_request","id":"2","url":"http://openwrt.lan/api/info"}""",
            DONE,
        )
        val setup = Setup(listOf("t1"), listOf(socket), interfaces = listOf(LanInterface("wlan0", "192.168.8.20", "255.255.255.0", LanTransport.WIFI)))
        assertEquals(SetupPhase.DONE, setup.run().phase)
        // Only the local request reached the network fake; the loopback one was answered without
        // it.
        assertEquals(listOf("http://openwrt.lan/api/info"), setup.requests)
        // Replies follow the runner's first frame in request order, and the numeric id 1 comes
        // back as the string "1".
        assertEquals("""{"type":"http_error","id":"1","message":"адрес вне локальной сети"}""", socket.sent[1])
        // The fake's body "{}" is sent base64-encoded, with empty headers since the fake sets
        // none.
        assertEquals("""{"type":"http_response","id":"2","status":200,"headers":{},"body_b64":"e30="}""", socket.sent[2])
    }

    @Test
    fun refusedBindAllowsStartingOverAndCancelStopsARun() = runBlocking {
        val setup = Setup(listOf("t1"), listOf(FakeSocket(DONE)), bindError = ApiException(429, isBackendError = true))
        setup.run()
        setup.runner.bind(5)
        val busy = withTimeout(5_000) { setup.runner.state.first { it.bindPhase == BindPhase.FAILED } }
        // A 429 fails the bind without marking it rejected, so starting over is not offered.
        assertFalse(busy.canStartOver)
        setup.bindError = ApiException(403, serverMessage = "Место не найдено", isBackendError = true)
        setup.runner.bind(5)
        // A backend 403 marks the bind rejected and carries the server message through.
        val refused = withTimeout(5_000) { setup.runner.state.first { it.bindPhase == BindPhase.FAILED && it.bindRejected } }
        assertEquals("Место не найдено", refused.bindError)
        assertTrue(refused.canStartOver)
        setup.runner.startOver()
        assertEquals(SetupState(), setup.runner.state.value)

        // No frames and no close code, so receive suspends until the run is cancelled.
        val silent = FakeSocket()
        val hanging = Setup(listOf("t1"), listOf(silent))
        hanging.runner.start("admin", "secret")
        // Waits until the runner has sent its first frame, so the run is underway when cancelled.
        eventually { silent.sent.isNotEmpty() }
        hanging.runner.cancel()
        // cancel has set IDLE by the time it returns; the socket may close later, hence the poll.
        assertEquals(SetupPhase.IDLE, hanging.runner.state.value.phase)
        eventually { silent.closed }
    }

    /**
     * Polls every 10 ms; after 5 s withTimeout throws TimeoutCancellationException and the test
     * fails.
     */
    private suspend fun eventually(condition: () -> Boolean) = withTimeout(5_000) {
        while (!condition()) delay(10)
    }

    private inner class Setup(
        tokens: List<String?>,
        sockets: List<FakeSocket>,
        ticketError: Exception? = null,
        var bindError: Exception? = null,
        interfaces: List<LanInterface> = emptyList(),
    ) {
        /**
         * Each token passed to wsTicket, in call order.
         */
        val tickets = mutableListOf<String>()
        val requests = mutableListOf<String>()
        /**
         * Volatile since the runner may raise it from another thread while eventually polls it.
         */
        @Volatile var expired = 0
        /**
         * Each connection attempt takes one token and one socket; removeFirst throws
         * NoSuchElementException once a queue is empty.
         */
        private val tokenQueue = ArrayDeque(tokens)
        private val socketQueue = ArrayDeque(sockets)
        private var ticketFailure = ticketError
        private val network = object : LanNetwork {
            override suspend fun interfaces() = interfaces
            override suspend fun isReachable(host: String, port: Int, timeout: Duration, via: LanInterface) = false
            // Records every URL actually executed and answers 200 with body "{}".
            override suspend fun execute(request: LanHttpRequest, via: LanInterface, timeout: Duration): LanHttpResponse {
                requests += request.url
                return LanHttpResponse(200, body = "{}".toByteArray())
            }
        }
        val runner = SetupRunner(
            network = network,
            sockets = { socketQueue.removeFirst() },
            scope = scope,
            accessToken = { tokenQueue.removeFirst() },
            wsTicket = { token ->
                tickets += token
                ticketFailure?.let { ticketFailure = null; throw it }
                "ticket-$token"
            },
            apiBaseUrl = { "http://127.0.0.1:8000/api/v1" },
            bindRouter = { bindError?.let { throw it } },
            onSessionExpired = { expired++ },
            pendingStore = PendingSetupStore(MemorySecureStore()),
            initialPending = null,
        )

        /**
         * Starts with fixed credentials and returns the first DONE or FAILED state, failing if
         * none comes within 10 s.
         */
        suspend fun run(): SetupState {
            runner.start("admin", "secret")
            return withTimeout(10_000) { runner.state.first { it.phase == SetupPhase.DONE || it.phase == SetupPhase.FAILED } }
        }
    }

    /**
     * Frames are buffered at construction; with a closeCode the channel is then closed with a
     * CLOSED SetupSocketException, so receive yields every frame first and then throws it.
     */
    private class FakeSocket(vararg frames: String, closeCode: Int? = null) : SetupSocket {
        val sent = mutableListOf<String>()
        @Volatile var closed = false
        private val incoming = Channel<String>(Channel.UNLIMITED).apply {
            frames.forEach { trySend(it) }
            if (closeCode != null) close(SetupSocketException(SetupSocketException.Reason.CLOSED, closeCode))
        }

        override suspend fun send(text: String) {
            sent += text
        }

        override suspend fun receive(): String = incoming.receive()

        /**
         * Only sets the flag; the channel stays open.
         */
        override fun close() {
            closed = true
        }
    }

    private companion object {
        val RESULT = SetupResult("Elbedor0", "KEY=", true, listOf("note"), "openwrt.lan", "keenetic", "Keenetic", 7)
        const val DONE = """{"type":"done","result":{"interface_name":"Elbedor0","host":"openwrt.lan","tunnel_id":7}}"""
        const val PROGRESS = """{"type":"progress","message":"Вход в роутер"}"""
    }
}
