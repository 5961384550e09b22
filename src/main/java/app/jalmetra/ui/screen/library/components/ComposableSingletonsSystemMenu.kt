/*
 * Builds fixed composable content for previewing a system menu. A full-screen Surface hosts a Box
 * that draws a dimmed heading behind a SystemMenu, and two shared icon lambdas supply a close
 * glyph and an orientation glyph. The private surface lambda above refers to lambda$_346934561,
 * which is declared after it. That works because the reference is resolved only when the lambda is
 * composed, and by then the object is fully initialized.
 */
package app.jalmetra.ui.screen.library.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R

/** Internal composable lambdas. */
object `ComposableSingletons$SystemMenuKt` {
    // Full-screen surface hosting the menu preview content below
    private val `lambda$_1061399590`: @Composable () -> Unit =
        {
            Surface(modifier = Modifier.fillMaxSize(), content = `lambda$_346934561`)
        }
    /**
     * The tint comes from onSurfaceVariant in the active MaterialTheme, and the description comes
     * from a string resource so screen readers get localized text.
     */
    internal val `lambda$_305922815`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.options_panel_close),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * Box draws its children in declaration order, so the Column is painted first and the
     * SystemMenu lies on top of it.
     */
    internal val `lambda$_346934561`: @Composable () -> Unit =
        {
            Box(modifier = Modifier.fillMaxSize()) {
                // The Column fills the Box and centers its text both ways inside 32.dp of padding.
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The text is a literal rather than a resource. Setting alpha to 0.5f halves
                    // the opacity of onSurface, so the heading reads as faded backdrop.
                    Text(
                        text = "Game Library",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.headlineLarge,
                    )
                }

                // Every callback is an empty lambda, so taps change nothing. With visible = true
                // the menu always shows, and each toggle stays off.
                SystemMenu(
                    visible = true,
                    onDismissRequest = {},
                    onToggleOverlay = {},
                    onOpenInputControls = {},
                    onOpenWinePicker = {},
                    isFullscreen = false,
                    isPortrait = false,
                    showFps = false,
                    isPaused = false,
                    onToggleFullscreen = {},
                    onToggleOrientation = {},
                    onToggleFps = {},
                    onTogglePause = {},
                    onOpenSettings = {},
                    onExitGame = {},
                )
            }
        }
    /**
     * No tint is passed here, unlike the close icon, so Icon uses its default tint from the
     * surrounding content color.
     */
    internal val `lambda$1251258776`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.ScreenRotation,
                contentDescription = stringResource(R.string.toggle_orientation),
            )
        }
}
