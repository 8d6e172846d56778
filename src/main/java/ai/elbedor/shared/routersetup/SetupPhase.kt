/*
 * The four states a setup run can be in: idle, running, done or failed.
 */
package ai.elbedor.shared.routersetup

enum class SetupPhase { IDLE, RUNNING, DONE, FAILED }
