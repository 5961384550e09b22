package app.jalmetra.ui.component.topbar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.ui.component.RingIconButton

/** The top bar's back arrow. */
@Composable
fun BackButton(onClick: () -> Unit) {
    RingIconButton(onClick = onClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
    }
}
