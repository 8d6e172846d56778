package ai.elbedor.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Описание одного ряда, собранного в [GroupedSectionScope]. */
internal class InternalGroupedRowSpec(
    val onClick: (() -> Unit)?,
    val chevron: Boolean,
    val label: String?,
    val content: @Composable RowScope.() -> Unit,
)
