/*
 * Enumerates the two main tabs; declaration order fixes each one's ordinal.
 */
package ai.elbedor.app.ui.navigation

enum class MainTab {
    OBJECTS,
    CAMERA_MODE,
}
