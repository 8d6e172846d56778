/*
 * Holds composable lambdas as fixed values for the camera live screen: a retry label, two
 * CameraDetails calls that differ only in the length of their name texts, and an archive footer,
 * each drawing its strings from resources where they are localised.
 */
package ai.elbedor.app.ui.live

import ai.elbedor.app.R
import ai.elbedor.app.ui.theme.ElbedorTheme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Suppress("ktlint:standard:function-naming", "unused")
object ComposableSingletonsCameraLiveScreenKt {
    /**
     * The RowScope receiver means this label can only be placed in a row-scoped content slot, such
     * as a button's content.
     */
    internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_retry),
            style = ElbedorTheme.typography.subheadline,
        )
    }

    internal val cameraDetailsLongNames: @Composable () -> Unit = {
        CameraDetails(
            "Camera 75 (production through relay) - bowling entrance and reception",
            "A real object with a long name - bowling and lounge area, building 88",
            stringResource(R.string.camera_online),
        )
    }

    /**
     * Same status text as cameraDetailsLongNames; only the two name strings are shorter.
     */
    internal val cameraDetailsShortNames: @Composable () -> Unit = {
        CameraDetails(
            "Camera 75",
            "Office",
            stringResource(R.string.camera_online),
        )
    }

    internal val archiveFooter: @Composable () -> Unit = {
        Text(stringResource(R.string.live_archive_footer))
    }
}
