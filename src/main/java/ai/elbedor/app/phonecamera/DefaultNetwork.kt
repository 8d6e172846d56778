package ai.elbedor.app.phonecamera

/** The system's default network: its handle and whether it is cellular and validated. */
data class DefaultNetwork(
    val handle: Long,
    val isCellular: Boolean,
    val isValidated: Boolean,
)
