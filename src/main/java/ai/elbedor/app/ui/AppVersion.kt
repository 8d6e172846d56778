package ai.elbedor.app.ui

/** Human-readable version string. */
val appVersion: String
    get() = "1.0.0 (5234)"
