package ai.elbedor.shared.config

/**
 * The kind of app build; [AppEnvironment.defaultFor] maps it to a default environment.
 */
enum class BuildType {
    /**
     * The when in AppEnvironment.defaultFor is exhaustive, so a new constant needs a branch there.
     */
    DEBUG,
    STAGING,
    RELEASE,
}
