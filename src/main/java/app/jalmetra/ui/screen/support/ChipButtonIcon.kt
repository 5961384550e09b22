/*
 * Chip icon slot that shows a small progress spinner while busy and the given icon otherwise, both
 * drawn at 16 dp.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.theme.PluviaTheme

@Composable
internal fun ChipButtonIcon(busy: Boolean, icon: ImageVector) {
    if (busy) {
        // Sized to the same 16 dp box as the icon, so switching to busy does not change the chip's
        // icon area.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = PluviaTheme.progressColor,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }
}
