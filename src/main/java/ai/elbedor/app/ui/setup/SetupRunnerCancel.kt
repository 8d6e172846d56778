/*
 * Wraps a SetupRunner as a plain callback that cancels it.
 */
package ai.elbedor.app.ui.setup

import ai.elbedor.shared.routersetup.SetupRunner

internal class SetupRunnerCancel(
    private val runner: SetupRunner
) : () -> Unit {
    override fun invoke() {
        runner.cancel()
    }
}
