/*
 * Names the session's four phases: logged out, logging in, loading, ready.
 */
package ai.elbedor.shared.auth

enum class SessionPhase { LOGGED_OUT, LOGGING_IN, LOADING, READY }
