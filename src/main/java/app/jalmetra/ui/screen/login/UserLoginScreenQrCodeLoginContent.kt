/*
 * Draws a QR code centred inside a box that fills the available space. QrCodeImage gets the
 * encoded text and qrSize converted to dp.
 */
package app.jalmetra.ui.screen.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class UserLoginScreenQrCodeLoginContent(
    private val qrCode: String,
    private val qrSize: Float
) {
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            QrCodeImage(
                modifier = Modifier.fillMaxSize(0.95f),
                qrData = qrCode,
                size = qrSize.dp
            )
        }
    }
}
