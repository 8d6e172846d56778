package ai.elbedor.shared.routersetup

/** Severity of a [SetupLogLine]. */
enum class SetupLogLevel { INFO, SUCCESS, WARNING, FAILURE }
