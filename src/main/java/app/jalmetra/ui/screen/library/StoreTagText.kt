/*
 * Draws one store tag as padded label text, coloured to sit on a secondary-container background.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class StoreTagText(private val tag: String) {
    @Composable
    operator fun invoke() {
        Text(
            text = tag,
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
