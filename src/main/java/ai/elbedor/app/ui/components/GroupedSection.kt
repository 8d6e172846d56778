package ai.elbedor.app.ui.components

import ai.elbedor.app.R
import ai.elbedor.app.ui.theme.ElbedorDimens
import ai.elbedor.app.ui.theme.ElbedorTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale

/** A single row of a [GroupedSection]. */
class GroupedRowSpec(
    val onClick: (() -> Unit)?,
    val chevron: Boolean,
    /**
     * When set, the row's content is merged into one TalkBack node with this `contentDescription`
     * (replacing per-child announcements), e.g. a row with a leading icon, a text column and a
     * trailing status so it isn't read child-by-child. Leave unset for rows whose description just
     * concatenates their Text children.
     */
    val label: String?,
    val content: @Composable RowScope.() -> Unit,
)

/** DSL for [GroupedSection]'s rows. */
class GroupedSectionScope {
    /**
     * Filled only through row(); its order is the display order.
     */
    internal val rows = mutableListOf<GroupedRowSpec>()

    /**
     * Adds a row. [onClick] makes it interactive; [chevron] adds a trailing disclosure arrow;
     * [label] merges the row's content into one TalkBack node.
     */
    fun row(onClick: (() -> Unit)? = null, chevron: Boolean = false, label: String? = null, content: @Composable RowScope.() -> Unit) {
        rows += GroupedRowSpec(onClick, chevron, label, content)
    }
}

/**
 * A rounded, grouped card of rows separated by hairlines. The chevron arrow carries
 * `contentDescription = null`.
 *
 * @param modifier applied to the outer [Column] (e.g. horizontal padding).
 * @param header optional uppercase section header above the card.
 * @param footer optional explanatory text below the card.
 * @param content builds the rows of the card.
 */
@Composable
fun GroupedSection(
    modifier: Modifier = Modifier,
    header: String? = null,
    footer: (@Composable () -> Unit)? = null,
    content: GroupedSectionScope.() -> Unit,
) {
    val colors = ElbedorTheme.colors
    // The builder runs on every recomposition and starts from an empty list, so rows are rebuilt
    // in call order each time and never accumulate.
    val scope = GroupedSectionScope().also(content)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = ElbedorDimens.listMargin),
    ) {
        if (header != null) {
            Text(
                text = header.uppercase(Locale.ROOT),
                style = ElbedorTheme.typography.footnote,
                color = colors.secondaryLabel,
                modifier = Modifier
                    .padding(horizontal = ElbedorDimens.listRowPadding)
                    .padding(bottom = ElbedorDimens.listHeaderBottomPadding)
                    .semantics { heading() }, // Section header, not body copy.
            )
        }
        // With no rows, no card is drawn at all; the header and footer still show.
        if (scope.rows.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(ElbedorDimens.listSectionCorner))
                    .background(colors.secondaryGroupedBackground),
            ) {
                scope.rows.forEachIndexed { index, spec ->
                    if (index > 0) {
                        HorizontalDivider(
                            thickness = Dp.Hairline,
                            color = colors.separator,
                            modifier = Modifier.padding(start = ElbedorDimens.listRowPadding),
                        )
                    }
                    GroupedRow(spec)
                }
            }
        }
        if (footer != null) {
            // Footer content gets the secondaryLabel color and footnote style by default.
            CompositionLocalProvider(LocalContentColor provides colors.secondaryLabel) {
                ProvideTextStyle(ElbedorTheme.typography.footnote) {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = ElbedorDimens.listRowPadding)
                            .padding(top = ElbedorDimens.listFooterTopPadding),
                    ) { footer() }
                }
            }
        }
    }
}

/** Title + right-aligned secondary value (Settings-row idiom) — `weight(1f)` title, `secondaryLabel` value. */
@Composable
fun RowScope.LabeledValue(title: String, value: String) {
    // The weighted title fills the free space, which pushes the value to the trailing edge.
    Text(title, modifier = Modifier.weight(1f))
    Text(value, color = ElbedorTheme.colors.secondaryLabel)
}

@Composable
private fun GroupedRow(spec: GroupedRowSpec) {
    val colors = ElbedorTheme.colors
    // Order matters: the min height and the click handler sit before the padding, so the whole
    // row, padding included, is the touch target.
    val interactiveModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = ElbedorDimens.listRowMinHeight)
        .let { if (spec.onClick != null) it.clickable(onClick = spec.onClick) else it }
        .let {
            if (spec.label != null) {
                // Replaces the semantics of every child, so TalkBack reads only the label instead
                // of each Text and icon in turn.
                it.clearAndSetSemantics { contentDescription = spec.label }
            } else {
                it
            }
        }
        .padding(horizontal = ElbedorDimens.listRowPadding, vertical = ElbedorDimens.listRowVerticalPadding)
    Row(
        modifier = interactiveModifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted inner row takes all remaining width, so the chevron stays at the trailing
        // edge however long the content is.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Row content gets the label color and body style as defaults; values set explicitly
            // inside the content override them.
            CompositionLocalProvider(LocalContentColor provides colors.label) {
                ProvideTextStyle(ElbedorTheme.typography.body) { spec.content(this) }
            }
        }
        if (spec.chevron) {
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.tertiaryLabel,
            )
        }
    }
}

@androidx.compose.ui.tooling.preview.Preview(showBackground = true, name = "GroupedSection")
@Composable
private fun GroupedSectionPreview() = ElbedorTheme {
    GroupedSection(header = "Account") {
        // The label merges "Plan" and "Pro" into one spoken node.
        row(chevron = true, label = "Plan, Pro") { LabeledValue("Plan", "Pro") }
        row { Text("Sign out") }
    }
}
