/*
 * Wraps a material3 Icon so the credentials form draws a vector image with its description, tinted
 * with the current theme's onSurfaceVariant colour.
 */
package app.jalmetra.ui.screen.login

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

internal class UserLoginScreenCredentialsFormIcon(
    private val image: ImageVector,
    private val description: String
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = image,
            contentDescription = description,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
