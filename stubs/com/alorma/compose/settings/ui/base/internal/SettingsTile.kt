// Stand-in for the compose-settings library (com.alorma.compose.settings): no version on Maven
// Central has the API the app uses, so this file gives only the members the app calls.
package com.alorma.compose.settings.ui.base.internal

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/** Whether the enclosing settings group is enabled; tiles take it as their default. */
val LocalSettingsGroupEnabled = compositionLocalOf { true }

/** The colours of a settings tile, each with its disabled form. */
@Immutable
class SettingsTileColors(
    val containerColor: Color,
    val titleColor: Color,
    val iconColor: Color,
    val subtitleColor: Color,
    val actionColor: Color,
    val disabledTitleColor: Color,
    val disabledIconColor: Color,
    val disabledSubtitleColor: Color,
    val disabledActionColor: Color,
) {
    fun titleColor(enabled: Boolean): Color = if (enabled) titleColor else disabledTitleColor

    fun iconColor(enabled: Boolean): Color = if (enabled) iconColor else disabledIconColor

    fun subtitleColor(enabled: Boolean): Color = if (enabled) subtitleColor else disabledSubtitleColor

    fun actionColor(enabled: Boolean): Color = if (enabled) actionColor else disabledActionColor
}

object SettingsTileDefaults {
    /** Disabled parts draw at this alpha of their enabled colour. */
    private const val DISABLED_ALPHA = 0.38f

    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        titleColor: Color = MaterialTheme.colorScheme.onSurface,
        iconColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
        subtitleColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
        actionColor: Color = MaterialTheme.colorScheme.primary,
        disabledTitleColor: Color = titleColor.copy(alpha = DISABLED_ALPHA),
        disabledIconColor: Color = iconColor.copy(alpha = DISABLED_ALPHA),
        disabledSubtitleColor: Color = subtitleColor.copy(alpha = DISABLED_ALPHA),
        disabledActionColor: Color = actionColor.copy(alpha = DISABLED_ALPHA),
    ): SettingsTileColors = SettingsTileColors(
        containerColor = containerColor,
        titleColor = titleColor,
        iconColor = iconColor,
        subtitleColor = subtitleColor,
        actionColor = actionColor,
        disabledTitleColor = disabledTitleColor,
        disabledIconColor = disabledIconColor,
        disabledSubtitleColor = disabledSubtitleColor,
        disabledActionColor = disabledActionColor,
    )
}
