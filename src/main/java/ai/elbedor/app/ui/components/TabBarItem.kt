/*
 * Pairs a tab key of any type with label and icon resource IDs.
 */
package ai.elbedor.app.ui.components

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class TabBarItem<T>(
    val key: T,
    @param:StringRes val label: Int,
    @param:DrawableRes val icon: Int,
)
