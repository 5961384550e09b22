/*
 * Shows a tappable hint on an app detail screen that switches the app's container to the HTML5
 * runtime. A LaunchedEffect decides visibility off the main thread from install state, source,
 * current HTML5 routing and WebView capability. A tap loads the container data on IO, sets
 * box64Version to "html5" and applies it through ContainerUtils.applyToContainerGated, hiding the
 * hint only when that call returns true. The show and switching states are shared by the effect,
 * the click handler and the row's modifiers, which dim and disable the row while a switch runs.
 */
package app.jalmetra.html5.host

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.GameSource
import app.jalmetra.html5.Html5OptInService
import app.jalmetra.ui.component.focusRing
import app.jalmetra.ui.component.hasThemedButtonLook
import app.jalmetra.ui.component.themedButtonContent
import app.jalmetra.ui.component.themedButtonFill
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.utils.ContainerUtils
import com.caltania.container.ContainerData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Switch affordance for non-HTML5 app detail screens.
 * Shown for installed, non-Amazon apps that are not HTML5 yet and pass
 * Html5OptInService.isWebViewCapable; hidden once the switch is applied.
 */
@Composable
fun Html5SwitchHint(
    appId: String,
    isInstalled: Boolean,
    snapshotKey: Any?,
    modifier: Modifier = Modifier,
    loadContainerData: () -> ContainerData,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on appId: without it, navigating App → App keeps the dismissed
    // state (same composable slot) and never shows the hint on the next game.
    var show by remember(appId) { mutableStateOf(false) }
    // True from the tap until the switch coroutine ends; it disables selectable and halves the
    // row's alpha, and is keyed on appId like show.
    var switching by remember(appId) { mutableStateOf(false) }

    // Reruns when appId, isInstalled or snapshotKey changes, so the caller can force a recheck for
    // the same app through snapshotKey; show stays false until the check completes.
    LaunchedEffect(appId, isInstalled, snapshotKey) {
        show = if (!isInstalled || GameSource.AMAZON.matches(appId)) {
            false
        } else {
            // Both checks run on IO, and because of && the capability check is only reached when
            // the app is not already routed to HTML5.
            withContext(Dispatchers.IO) {
                !Html5Routing.isHtml5App(context, appId) &&
                    Html5OptInService.isWebViewCapable(appId)
            }
        }
    }

    // Returns only after the effect is registered, so the check still runs while the hint is
    // hidden and can reveal it later.
    if (!show) return

    val onSwitch: () -> Unit = {
        switching = true
        scope.launch {
            try {
                // copy changes only box64Version; every other setting from loadContainerData is
                // kept.
                val data = withContext(Dispatchers.IO) {
                    loadContainerData().copy(box64Version = "html5")
                }
                // When this returns false the hint stays visible and can be tapped again.
                if (ContainerUtils.applyToContainerGated(context, appId, data, "hint")) {
                    show = false
                }
            } finally {
                // Runs even if loading or applying throws, so the row never stays dimmed and
                // disabled.
                switching = false
            }
        }
    }

    val onButton = PluviaTheme.onButtonColor(Color.White)
    // One source feeds focusRing, selectable and the focus state, so focus drives the ring, the
    // background alpha (0.2 versus 0.1) and the content colour together.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val shape = PluviaTheme.shape(8.dp)
    val buttonContent = themedButtonContent(isFocused, onButton)
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .alpha(if (switching) 0.5f else 1f)
            .clip(shape)
            .background(
                PluviaTheme.buttonColor(Color.White.copy(alpha = if (isFocused) 0.2f else 0.1f)),
            )
            .then(if (hasThemedButtonLook) Modifier.themedButtonFill(isFocused, shape) else Modifier)
            .focusRing(interactionSource, shape, 2.dp)
            .selectable(
                selected = isFocused,
                interactionSource = interactionSource,
                indication = null,
                enabled = !switching,
                onClick = onSwitch,
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
    ) {
        Icon(
            imageVector = Icons.Default.Bolt,
            contentDescription = null,
            tint = buttonContent,
            modifier = Modifier.size(18.dp),
        )
        // weight with fill = false lets the label take at most the space left after the icon and
        // wrap to two lines before ellipsizing, without stretching when it is short.
        Text(
            text = stringResource(R.string.html5_switch_hint),
            modifier = Modifier.weight(1f, fill = false),
            color = buttonContent,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
