/*
 * Lists the reasons carried by BroadcastState.Failed when a broadcast fails.
 */
package ai.elbedor.shared.phonecamera

enum class BroadcastFailure {
    FORBIDDEN,

    CAMERA_DELETED,

    OTHER_ACCOUNT,

    PUBLISHER,
}
