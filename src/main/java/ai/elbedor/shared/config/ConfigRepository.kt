package ai.elbedor.shared.config

import ai.elbedor.shared.storage.SettingsStore
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The single source of truth for the active [AppConfig].
 *
 * Loaded from a [SettingsStore] via [load] and updated via [apply]; changes are published
 * through [config].
 */
class ConfigRepository private constructor(
    private val store: SettingsStore,
    initial: AppConfig,
) {
    private val state = MutableStateFlow(initial)
    val config: StateFlow<AppConfig> = state.asStateFlow()

    /**
     * Normalize the overrides of [newConfig], call [beforeSwitch] with the current config, persist
     * the normalized config and then publish it to [config]. Guarded by a [Mutex] so two
     * rapid-fire switches can't interleave their write/notify steps and leave the store and state
     * pointing at different configs.
     */
    internal suspend fun apply(newConfig: AppConfig, beforeSwitch: suspend (AppConfig) -> Unit) {
        // beforeSwitch runs while the lock is held, so calling apply from inside it would suspend
        // forever, because the Mutex isn't reentrant.
        mutex.withLock {
            // load also normalizes, so state only ever holds normalized overrides.
            val normalized = newConfig.copy(overrides = newConfig.overrides.normalized())
            // Old state is still live at this point; [normalized] isn't published yet.
            beforeSwitch(state.value)
            // Persist before publishing: if write throws, state keeps the old config and
            // collectors never see an unsaved one.
            store.write(normalized.toStored())
            state.value = normalized
        }
    }

    private val mutex = Mutex()

    companion object {
        /**
         * Reads the persisted config. A missing or unknown environment falls back to the default
         * for [buildType]; an unparsable or non-positive timeout is dropped.
         */
        suspend fun load(store: SettingsStore, buildType: BuildType): ConfigRepository {
            val map = store.read()
            val environment = AppEnvironment.fromKey(map[Keys.ENVIRONMENT])
                ?: AppEnvironment.defaultFor(buildType)
            // The timeout is stored in seconds as text: "2.5" loads as 2.5 seconds, while "0",
            // "-1" or "abc" load as no timeout.
            val overrides = ConfigOverrides(
                apiBaseUrl = map[Keys.API_BASE_URL].orEmpty(),
                webUrl = map[Keys.WEB_URL].orEmpty(),
                hlsHost = map[Keys.HLS_HOST].orEmpty(),
                requestTimeout = map[Keys.REQUEST_TIMEOUT]?.toDoubleOrNull()
                    ?.takeIf { it > 0.0 }
                    ?.toDuration(DurationUnit.SECONDS),
            ).normalized()
            return ConfigRepository(store, AppConfig(environment, overrides))
        }
    }
}

/** Flattens the config into storage entries; empty overrides and a missing timeout are stored as null. */
internal fun AppConfig.toStored(): Map<String, String?> = mapOf(
    Keys.ENVIRONMENT to environment.key,
    Keys.API_BASE_URL to overrides.apiBaseUrl.ifEmpty { null },
    Keys.WEB_URL to overrides.webUrl.ifEmpty { null },
    Keys.HLS_HOST to overrides.hlsHost.ifEmpty { null },
    Keys.REQUEST_TIMEOUT to overrides.requestTimeout?.let { (it.inWholeMilliseconds / 1000.0).toString() },
)
