// Stand-in for the compose-settings library (com.alorma.compose.settings): no version on Maven
// Central has the API the app uses, so this file gives the one member the app calls.
package com.alorma.compose.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alorma.compose.settings.ui.base.internal.LocalSettingsGroupEnabled

/**
 * A titled group of settings tiles. [enabled] reaches every tile in [content] through
 * [LocalSettingsGroupEnabled], so a disabled group disables its tiles.
 */
@Composable
fun SettingsGroup(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    title: (@Composable () -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth().padding(contentPadding)) {
        if (title != null) {
            val color = if (enabled) MaterialTheme.colorScheme.primary else Color.Unspecified
            CompositionLocalProvider(LocalContentColor provides color) {
                ProvideTextStyle(MaterialTheme.typography.titleSmall) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { title() }
                }
            }
        }
        CompositionLocalProvider(LocalSettingsGroupEnabled provides enabled) {
            content()
        }
    }
}
