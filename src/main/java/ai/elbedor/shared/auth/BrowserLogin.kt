package ai.elbedor.shared.auth

import ai.elbedor.shared.storage.SecureStore

import java.util.concurrent.CancellationException

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val RECORD_SEPARATOR = ':'

/**
 * Wall-clock milliseconds since the Unix epoch, not a monotonic time.
 */
fun systemNowMillis(): Long = Clock.System.now().toEpochMilliseconds()

/** Random state token for a browser login, built from two random UUIDs. */
fun randomLoginState(): String = Uuid.random().toHexString() + Uuid.random().toHexString()

/**
 * Holds the single `state` nonce of the browser login round-trip.
 *
 * The nonce is persisted under [KEY], so a process that was cold-started by the returning
 * link is checked against the nonce that was actually issued.
 */
internal class BrowserLogin(
  private val store: SecureStore,
  private val scope: CoroutineScope,
  stored: String? = null,
  private val nowMillis: () -> Long = ::systemNowMillis,
  private val newState: () -> String = ::randomLoginState,
) {
  /** One issuance. [issuedAt] is the device's own clock at the moment it was minted. */
  private data class Issued(
    val state: String,
    val issuedAt: Long,
  ) {
    /** `millis:state`; [parse] splits on the first colon. */
    fun encode(): String = "$issuedAt:$state"

    companion object {
      fun parse(raw: String?): Issued? {
        if (raw == null) return null
        val sep = raw.split(':', limit = 2)
        val at = sep.first().toLongOrNull() ?: return null
        // Splitting at the first colon keeps any colons inside the state, so "1700:ab:c" gives
        // issuedAt 1700 and state "ab:c". A non-numeric prefix or an empty state gives null.
        return sep.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let { Issued(it, at) }
      }
    }
  }

  /** Restored from the persisted value so a cold start checks against the nonce already issued. */
  private val current = MutableStateFlow(Issued.parse(stored))

  // One writer at a time, so a delayed erase cannot remove a value a later issue stored.
  private val writeLock = Mutex()

  /**
   * Returns the current nonce if it was issued within [REUSE_WINDOW]; otherwise mints a fresh
   * one, makes it current and persists it.
   */
  suspend fun issue(): String {
    val now = nowMillis()
    writeLock.withLock {
      val held = current.value
      // A negative difference (clock moved back) is not reused, so a fresh nonce is minted
      // instead.
      if (held != null && now - held.issuedAt in 0 until REUSE_WINDOW.inWholeMilliseconds) {
        return held.state
      }
      val next = Issued(newState(), now)
      current.value = next
      // Best-effort: if the write fails, the in-memory copy still serves this process.
      try {
        store.set(KEY, next.encode())
      } catch (c: CancellationException) {
        throw c
      } catch (_: Exception) {
      }
      return next.state
    }
  }

  /** True only if [value] is the current nonce AND it was minted within [TTL], judged against the device's own clock. */
  fun consume(value: String?): Boolean {
    val held = current.value ?: return false
    if (value != held.state) return false
    // Only one caller can clear a given issuance, so a second consume of the same value, or one
    // racing clear, returns false.
    if (!current.compareAndSet(held, null)) return false
    // Erase before the expiry check, so an expired nonce is not left persisted either.
    eraseStored()
    // A negative elapsed time (clock moved back) counts as expired.
    val elapsedMillis = nowMillis() - held.issuedAt
    // TTL is 600000 ms, so 599999 ms elapsed passes and 600000 fails.
    return elapsedMillis in 0 until TTL.inWholeMilliseconds
  }

  /** Forget the current nonce without a presentation, erasing its stored copy if there was one. */
  fun clear() {
    // Retry until the swap succeeds against whatever value is current at that moment.
    while (true) {
      val held = current.value
      if (current.compareAndSet(held, null)) {
        if (held != null) eraseStored()
        return
      }
    }
  }

  private fun eraseStored() {
    // This is fire-and-forget, so the caller returns before the stored copy is gone.
    scope.launch {
      writeLock.withLock {
        // The erase runs later under the lock; if issue has stored a newer nonce since then,
        // erasing would delete that nonce.
        if (current.value != null) return@launch // re-stored since — leave it alone
        try {
          store.set(KEY, null)
        } catch (c: CancellationException) {
          throw c
        } catch (_: Exception) {
        }
      }
    }
  }

  internal companion object {
    /** SecureStore key for the persisted nonce. */
    const val KEY = "elbedor.login.state"

    /** The longest time from [issue] to [consume] for which a nonce is still accepted. */
    val TTL: Duration = 10.toDuration(DurationUnit.MINUTES)

    /** How long a freshly issued nonce is handed out again by [issue] instead of minting a new one. */
    val REUSE_WINDOW: Duration = 2.toDuration(DurationUnit.SECONDS)

    /** Returns the persisted nonce, or null if none was stored or the read failed. */
    suspend fun load(store: SecureStore): String? =
      try {
        store.get(KEY)
      } catch (c: CancellationException) {
        throw c
      } catch (_: Exception) {
        null
      }
  }
}
