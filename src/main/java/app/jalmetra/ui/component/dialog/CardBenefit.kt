package app.jalmetra.ui.component.dialog

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A benefit row: icon + label, with a tint for the icon. */
internal data class CardBenefit(
    val text: String,
    val icon: ImageVector,
    val tint: Color,
)
