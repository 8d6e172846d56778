/*
 * Collects the rows of a grouped section: each row call appends one GroupedRowSpec with its click
 * handler, chevron flag, label and content, and rows keeps them in call order.
 */
package ai.elbedor.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Построитель рядов секции: собирает [GroupedRowSpec] в порядке вызова [row]. */
internal class InternalGroupedSectionScope {
    internal val rows = mutableListOf<GroupedRowSpec>()

    fun row(
        onClick: (() -> Unit)? = null,
        chevron: Boolean = false,
        label: String? = null,
        content: @Composable RowScope.() -> Unit,
    ) {
        rows += GroupedRowSpec(onClick = onClick, chevron = chevron, label = label, content = content)
    }
}
