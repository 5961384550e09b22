package app.jalmetra.ui.screen.support

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import app.jalmetra.ui.theme.PluviaTheme

/** Filled button colours of the support screens: the theme's button colours over the primary colour. */
@Composable
fun supportButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = PluviaTheme.buttonColor(MaterialTheme.colorScheme.primary),
    contentColor = PluviaTheme.onButtonColor(MaterialTheme.colorScheme.onPrimary),
)
