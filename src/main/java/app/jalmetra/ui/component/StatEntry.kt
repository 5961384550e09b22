/*
 * Holds one icon paired with its displayed text value.
 */
package app.jalmetra.ui.component

import androidx.compose.ui.graphics.vector.ImageVector

internal data class StatEntry(val icon: ImageVector, val value: String)
