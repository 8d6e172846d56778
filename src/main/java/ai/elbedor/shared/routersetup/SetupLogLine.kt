/*
 * One setup log entry: an id, a severity, a message and an optional detail.
 */
package ai.elbedor.shared.routersetup

data class SetupLogLine(
    val id: Int,
    val level: SetupLogLevel,
    val message: String,
    val detail: String? = null,
)
