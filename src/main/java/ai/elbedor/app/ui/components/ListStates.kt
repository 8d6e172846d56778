/*
 * Adds one-row list states to a GroupedSectionScope: loading with a spinner, an error with a retry
 * action, and empty. The Int parameters are string resource ids, resolved with stringResource
 * inside each row's composable content.
 */
package ai.elbedor.app.ui.components

import ai.elbedor.app.R
import ai.elbedor.app.ui.theme.ElbedorTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * A row with a small spinner followed by the [text] label.
 */
fun GroupedSectionScope.loadingRow(text: Int) {
    row {
        // The spinner is indeterminate and uses the same secondaryLabel tint as its label.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = ElbedorTheme.colors.secondaryLabel,
            strokeWidth = 2.dp,
        )
        Text(stringResource(text), color = ElbedorTheme.colors.secondaryLabel)
    }
}

/**
 * Shows the message in red above an accent Retry label, and each tap on that label calls onRetry.
 */
fun GroupedSectionScope.errorRow(message: String, onRetry: () -> Unit) {
    row {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(message, color = ElbedorTheme.colors.red)
            // Role.Button lets accessibility services announce this label as a button.
            Text(
                stringResource(R.string.action_retry),
                color = ElbedorTheme.colors.accent,
                modifier = Modifier.clickable(role = Role.Button, onClick = onRetry),
            )
        }
    }
}

/**
 * Uses the same label style as loadingRow, without the spinner.
 */
fun GroupedSectionScope.emptyRow(text: Int) {
    row {
        Text(stringResource(text), color = ElbedorTheme.colors.secondaryLabel)
    }
}
