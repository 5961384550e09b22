package app.jalmetra.ui.component

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.theme.PluviaTheme

// Material controls that carry the shared focus ring, so every button shows the same focus
// on gamepad and keyboard input. Each control shares one interaction source between the
// button and its ring.

@Composable
fun RingButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val shape = ButtonDefaults.shape
    Button(
        onClick = onClick,
        modifier = modifier.focusRing(source, shape, 2.dp),
        enabled = enabled,
        shape = shape,
        colors = colors,
        interactionSource = source,
        content = content,
    )
}

@Composable
fun RingTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val shape = ButtonDefaults.textShape
    TextButton(
        onClick = onClick,
        modifier = modifier.focusRing(source, shape, 2.dp),
        enabled = enabled,
        shape = shape,
        colors = colors,
        interactionSource = source,
        content = content,
    )
}

@Composable
fun RingFilledTonalButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.filledTonalButtonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val shape = ButtonDefaults.filledTonalShape
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.focusRing(source, shape, 2.dp),
        enabled = enabled,
        shape = shape,
        colors = colors,
        interactionSource = source,
        content = content,
    )
}

@Composable
fun RingIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    IconButton(
        onClick = onClick,
        modifier = modifier.focusRing(source, CircleShape, 2.dp),
        enabled = enabled,
        interactionSource = source,
        content = content,
    )
}

@Composable
fun RingCheckbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: CheckboxColors = CheckboxDefaults.colors(),
) {
    val source = remember { MutableInteractionSource() }
    Checkbox(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier.focusRing(source, CircleShape, 2.dp),
        enabled = enabled,
        colors = colors,
        interactionSource = source,
    )
}

/** [clickable] with a ripple and the focus ring in [shape]; [interactionSource] gets its interactions. */
@Composable
fun Modifier.ringClickable(
    enabled: Boolean = true,
    shape: Shape = PluviaTheme.shape(8.dp),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    onClick: () -> Unit,
): Modifier {
    return this
        .focusRing(interactionSource, shape, 2.dp)
        .clickable(
            interactionSource = interactionSource,
            indication = ripple(),
            enabled = enabled,
            onClick = onClick,
        )
}

/** [selectable] with a ripple and the focus ring in [shape]. */
@Composable
fun Modifier.ringSelectable(
    selected: Boolean,
    enabled: Boolean = true,
    role: Role? = null,
    shape: Shape = PluviaTheme.shape(8.dp),
    onClick: () -> Unit,
): Modifier {
    val source = remember { MutableInteractionSource() }
    return this
        .focusRing(source, shape, 2.dp)
        .selectable(
            selected = selected,
            interactionSource = source,
            indication = ripple(),
            enabled = enabled,
            role = role,
            onClick = onClick,
        )
}

/**
 * A still outline in [shape] while the control below takes focus (and the window has it): the
 * theme's ring colour and width, else the app's focus colour at 2 dp. [enabled] false draws none,
 * for a control that rings its own focus.
 */
@Composable
fun Modifier.focusOutline(shape: Shape = CircleShape, enabled: Boolean = true): Modifier {
    var focused by remember { mutableStateOf(false) }
    val show = focused && LocalWindowInfo.current.isWindowFocused
    val style = PluviaTheme.focusStyle
    val width = if (PluviaTheme.spec.focusStyle?.ringDp != null) style.ringWidth else 2.dp
    val color = if (PluviaTheme.isThemed) style.ringColor else PluviaTheme.colors.focus
    return this
        .onFocusChanged { focused = it.hasFocus }
        .then(if (show && enabled && width > 0.dp) Modifier.border(width, color, shape) else Modifier)
}

/** How many frames focus requests wait for their target to be laid out before giving up. */
private const val FOCUS_FRAMES = 10

/**
 * Requests focus once the target has been laid out: waits a frame, then retries each frame
 * while the requester is not attached yet, giving up quietly after a few frames.
 */
suspend fun FocusRequester.requestFocusAfterLayout() {
    repeat(FOCUS_FRAMES) {
        withFrameNanos { }
        if (runCatching { requestFocus() }.isSuccess) return
    }
}

/** Focuses this element when it first appears (a dialog's first control). */
@Composable
fun Modifier.focusOnOpen(): Modifier {
    val requester = remember { FocusRequester() }
    LaunchedEffect(requester) { requester.requestFocusAfterLayout() }
    return focusRequester(requester)
}

/** Focuses [requester] when this point of the composition first appears. */
@Composable
fun FocusOnOpen(requester: FocusRequester) {
    LaunchedEffect(requester) { requester.requestFocusAfterLayout() }
}

/**
 * Focuses [selected] when this point first appears, or [first] when nothing carries [selected]
 * (no item is selected, or it is filtered out).
 */
@Composable
fun FocusOnOpen(selected: FocusRequester, first: FocusRequester) {
    LaunchedEffect(selected, first) {
        withFrameNanos { }
        if (runCatching { selected.requestFocus() }.isFailure) first.requestFocusAfterLayout()
    }
}
