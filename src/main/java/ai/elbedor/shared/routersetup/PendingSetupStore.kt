package ai.elbedor.shared.routersetup

import ai.elbedor.shared.storage.SecureStore
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours

/**
 * Состояние для восстановления: завершённая установка с результатом, ещё не привязанная.
 * Иначе null.
 */
public fun SetupState.pending(): SetupState? {
    // Only phase, result and bindPlaceId are carried into the returned state.
    if (result == null || phase != SetupPhase.DONE || bindPhase == BindPhase.BOUND) return null
    return SetupState(
        phase = SetupPhase.DONE,
        result = result,
        bindPlaceId = bindPlaceId,
    )
}

/**
 * Persists the result of a Done [SetupState] to [SecureStore] and rehydrates it later as a
 * [SetupPhase.DONE] state.
 *
 * Injectable [nowEpochSeconds] supplies the clock for the staleness cutoff; the default is the
 * wall clock.
 */
class PendingSetupStore(
    private val store: SecureStore,
    private val nowEpochSeconds: () -> Long = { Clock.System.now().epochSeconds },
) {
    /** The result last saved or loaded and its save time, kept in memory so re-saving the same
     * result keeps its original `savedAt`. */
    @Volatile
    private var stamp: Stamp? = null

    /** Returns the stored Done state rehydrated as a [SetupPhase.DONE] state (with
     * [SetupState.resultStale] recomputed against [nowEpochSeconds]), or null if nothing is stored,
     * the store can't be read, or the stored blob is corrupt. */
    suspend fun load(): SetupState? {
        val blob = try {
            store.get(KEY)
        } catch (e: CancellationException) {
            // Never swallow structured-concurrency cancellation -- rethrow so a cancelled
            // collecting coroutine actually unwinds.
            throw e
        } catch (_: Exception) {
            return null // store unavailable -- treat as nothing stored
        } ?: return null
        val pending = try {
            json.decodeFromString(PendingSetup.serializer(), blob)
        } catch (_: IllegalArgumentException) {
            null
        }
        if (pending == null) {
            // erase() swallows store failures, so this path still returns null rather than
            // throwing.
            erase() // a corrupt blob would otherwise be read again on every load
            return null
        }
        val loaded = pending.result()
        // Recording the stored savedAt here lets a later save() of this same instance keep it
        // instead of restarting the clock.
        stamp = Stamp(loaded, pending.savedAt)
        return SetupState(
            phase = SetupPhase.DONE,
            result = loaded,
            bindPlaceId = pending.bindPlaceId,
            resultStale = pending.isStale(nowEpochSeconds()),
        )
    }

    /** Persists [pending]'s result; a null state or one without a result clears the entry. */
    suspend fun save(pending: SetupState?) {
        val result = pending?.result
        if (pending == null || result == null) {
            // Dropping the stamp means a later save of the same instance is stamped now.
            stamp = null
            store.set(KEY, null)
            return
        }
        // Identity, not equality: only the exact instance last saved or loaded keeps its savedAt,
        // so re-saving a loaded result never resets its staleness clock, while any other instance,
        // even an equal one, is stamped now. Saved at 1000 and re-saved at 50000, it keeps 1000.
        val savedAt = stamp?.takeIf { it.result === result }?.savedAt ?: nowEpochSeconds()
        stamp = Stamp(result, savedAt)
        store.set(KEY, json.encodeToString(PendingSetup.serializer(), PendingSetup.of(result, pending.bindPlaceId, savedAt)))
    }

    suspend fun erase() {
        stamp = null
        try {
            store.set(KEY, null) // SecureStore.set with a null value erases the entry
        } catch (e: CancellationException) {
            throw e // never swallow structured-concurrency cancellation -- rethrown as in load()
        } catch (_: Exception) {
            // store unavailable -- leave the entry as it is
        }
    }

    /** In-memory record of the last saved stamp, so saves don't re-read the stored blob to find it. */
    private class Stamp(val result: SetupResult, val savedAt: Long)

    /** The stored blob: everything [SetupResult] carries, the bind-place ID, and when it was saved. */
    @Serializable
    private data class PendingSetup(
        val interfaceName: String,
        val localPublicKey: String,
        val savedToFlash: Boolean,
        val notes: List<String>,
        val host: String,
        val routerSlug: String,
        val routerName: String,
        val tunnelId: Long?,
        val bindPlaceId: Long? = null,
        val savedAt: Long,
    ) {
        /** Stale if saved [STALE_AFTER] or more before [now]. */
        fun isStale(now: Long): Boolean = now - savedAt >= STALE_AFTER.inWholeSeconds

        fun result(): SetupResult = SetupResult(interfaceName, localPublicKey, savedToFlash, notes, host, routerSlug, routerName, tunnelId)

        companion object {
            fun of(result: SetupResult, bindPlaceId: Long?, savedAt: Long) = PendingSetup(
                result.interfaceName, result.localPublicKey, result.savedToFlash, result.notes,
                result.host, result.routerSlug, result.routerName, result.tunnelId,
                bindPlaceId, savedAt,
            )
        }
    }

    companion object {
        /**
         * Changing this key leaves entries stored under the old key unread.
         */
        const val KEY = "elbedor.router-setup.pending"
        /**
         * 24 hours is 86400 seconds, so a result saved at 1000 becomes stale at 87400, exactly at
         * the cutoff.
         */
        val STALE_AFTER = 24.hours

        /** ignoreUnknownKeys lets a stored blob with extra fields still decode. */
        private val json = Json { ignoreUnknownKeys = true }
    }
}
