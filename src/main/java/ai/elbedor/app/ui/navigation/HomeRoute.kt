/*
 * Serializable navigation route with no arguments, declared as a data object.
 */
package ai.elbedor.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object HomeRoute
