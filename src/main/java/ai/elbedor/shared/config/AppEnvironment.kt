package ai.elbedor.shared.config

/**
 * The set of backend environments the app can target. REST API base URL and web UI origin are
 * both derived from the environment, so switching the environment swaps both at once.
 */
enum class AppEnvironment(
    val key: String,
    val title: String,
    val apiHost: String,
    private val webHost: String,
) {
    /**
     * fromKey matches on key, so renaming a key makes earlier values resolve to null.
     */
    PROD("prod", "Прод", "api.vendor.example", "app.vendor.example"),
    DEV("dev", "Дев", "api.dev.vendor.example", "app.dev.vendor.example"),
    /**
     * One host serves both. The default URLs add plain http with ports 8000 (API) and 3000 (web).
     */
    LOCAL("local", "Локальный", "local.vendor.example", "local.vendor.example");

    /** Default REST API base URL, including the `/api/v1` path. */
    val defaultApiBaseUrl: String
        get() = if (this == LOCAL) "http://$apiHost:8000/api/v1" else "https://$apiHost/api/v1"

    /** Default web UI origin, with no trailing path. */
    val defaultWebUrl: String
        get() = if (this == LOCAL) "http://$webHost:3000" else "https://$webHost"

    companion object {
        /**
         * Exact, case-sensitive match. A null or unknown key yields null.
         */
        fun fromKey(key: String?): AppEnvironment? = entries.firstOrNull { it.key == key }

        /** Debug builds default to the local stand, staging to dev, release to production. */
        fun defaultFor(buildType: BuildType): AppEnvironment = when (buildType) {
            BuildType.DEBUG -> LOCAL
            BuildType.STAGING -> DEV
            BuildType.RELEASE -> PROD
        }
    }
}
