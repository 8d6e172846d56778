/*
 * Outcomes DefaultNetworkMonitor.transition returns for two successive default networks.
 */
package ai.elbedor.app.phonecamera

enum class NetworkTransition { NONE, CHANGED, RESTORED }
