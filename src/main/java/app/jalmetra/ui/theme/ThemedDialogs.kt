package app.jalmetra.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import app.jalmetra.theme.ThemeMenu
import app.jalmetra.ui.component.focusGlowPaint

/**
 * The app's alert dialog without theme menu styling: Material's dialog layout on a plain surface,
 * with [defaultFocus] choosing the button that is focused when it opens.
 */
@Composable
fun PlainAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    shape: Shape = AlertDialogDefaults.shape,
    containerColor: Color = AlertDialogDefaults.containerColor,
    iconContentColor: Color = AlertDialogDefaults.iconContentColor,
    titleContentColor: Color = AlertDialogDefaults.titleContentColor,
    textContentColor: Color = AlertDialogDefaults.textContentColor,
    tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
    properties: DialogProperties = DialogProperties(),
    defaultFocus: DialogDefaultFocus = DialogDefaultFocus.Dismiss,
) {
    BasicAlertDialog(onDismissRequest = onDismissRequest, modifier = modifier, properties = properties) {
        Surface(shape = shape, color = containerColor, tonalElevation = tonalElevation) {
            AlertDialogBody(
                confirmButton, dismissButton, icon, title, text,
                iconContentColor, titleContentColor, textContentColor, defaultFocus,
            )
        }
    }
}

/**
 * [PlainAlertDialog] drawn in the theme's [menuStyle]: its fill, opacity, corner radius, border
 * and glow (see [MenuStyledDialogSurface]).
 */
@Composable
fun MenuStyledAlertDialog(
    menuStyle: ThemeMenu,
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    shape: Shape = AlertDialogDefaults.shape,
    containerColor: Color = AlertDialogDefaults.containerColor,
    iconContentColor: Color = AlertDialogDefaults.iconContentColor,
    titleContentColor: Color = AlertDialogDefaults.titleContentColor,
    textContentColor: Color = AlertDialogDefaults.textContentColor,
    tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
    properties: DialogProperties = DialogProperties(),
    defaultFocus: DialogDefaultFocus = DialogDefaultFocus.Dismiss,
) {
    BasicAlertDialog(onDismissRequest = onDismissRequest, modifier = modifier, properties = properties) {
        MenuStyledDialogSurface(
            menuStyle = menuStyle,
            shape = shape,
            color = containerColor,
            tonalElevation = tonalElevation,
        ) {
            AlertDialogBody(
                confirmButton, dismissButton, icon, title, text,
                iconContentColor, titleContentColor, textContentColor, defaultFocus,
            )
        }
    }
}

/** Icon, title and text stacked, the buttons at the end, dismiss before confirm. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AlertDialogBody(
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)?,
    icon: (@Composable () -> Unit)?,
    title: (@Composable () -> Unit)?,
    text: (@Composable () -> Unit)?,
    iconContentColor: Color,
    titleContentColor: Color,
    textContentColor: Color,
    defaultFocus: DialogDefaultFocus,
) {
    val dismissFocus = remember { FocusRequester() }
    val confirmFocus = remember { FocusRequester() }
    Column(Modifier.padding(24.dp)) {
        icon?.let {
            CompositionLocalProvider(LocalContentColor provides iconContentColor) {
                Box(Modifier.padding(bottom = 16.dp).align(Alignment.CenterHorizontally)) { it() }
            }
        }
        title?.let {
            CompositionLocalProvider(LocalContentColor provides titleContentColor) {
                ProvideTextStyle(MaterialTheme.typography.headlineSmall) {
                    Box(
                        Modifier.padding(bottom = 16.dp)
                            .align(if (icon == null) Alignment.Start else Alignment.CenterHorizontally),
                    ) { it() }
                }
            }
        }
        text?.let {
            CompositionLocalProvider(LocalContentColor provides textContentColor) {
                ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
                    Box(Modifier.weight(1f, fill = false).padding(bottom = 24.dp).align(Alignment.Start)) { it() }
                }
            }
        }
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.primary) {
            ProvideTextStyle(MaterialTheme.typography.labelLarge) {
                FlowRow(
                    modifier = Modifier.align(Alignment.End),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                ) {
                    dismissButton?.let { Box(Modifier.focusRequester(dismissFocus)) { it() } }
                    Box(Modifier.focusRequester(confirmFocus)) { confirmButton() }
                }
            }
        }
    }
    LaunchedEffect(defaultFocus) {
        // Without a dismiss button, Dismiss falls back to confirm. A requester whose box holds no
        // focusable button throws, which only means there is nothing to focus.
        val target = when (defaultFocus) {
            DialogDefaultFocus.Dismiss -> if (dismissButton != null) dismissFocus else confirmFocus
            DialogDefaultFocus.Confirm -> confirmFocus
            DialogDefaultFocus.None -> null
        }
        target?.let { runCatching { it.requestFocus() } }
    }
}

/**
 * A dialog surface in the theme's [menuStyle]: its fill (sliding on the theme's fill cycle) or
 * [color] at the menu opacity, its corner radius, border and outer glow. Values the menu style
 * leaves unset keep the given ones.
 */
@Composable
fun MenuStyledDialogSurface(
    menuStyle: ThemeMenu,
    modifier: Modifier = Modifier,
    shape: Shape = AlertDialogDefaults.shape,
    color: Color = PluviaTheme.dialogContainerColor,
    contentColor: Color = contentColorFor(color),
    tonalElevation: Dp = 0.dp,
    shadowElevation: Dp = 0.dp,
    border: BorderStroke? = null,
    content: @Composable () -> Unit,
) {
    val themedShape = menuStyle.cornerRadiusDp?.takeIf { it >= 0f }?.let { RoundedCornerShape(it.dp) } ?: shape
    val opacity = menuStyle.opacity?.coerceIn(0f, 1f) ?: 1f
    val fill = menuStyle.fill?.takeIf { it.isNotEmpty() }
    val borderColor = menuStyle.borderColor?.let { Color(it) }
    val themedBorder = menuStyle.borderDp?.takeIf { it > 0f }
        ?.let { BorderStroke(it.dp, borderColor ?: PluviaTheme.colors.borderDefault) }
        ?: border
    val glowPx = menuStyle.glowDp?.takeIf { it > 0f }
    val glowColor = borderColor ?: PluviaTheme.colors.focus
    val glow = if (glowPx == null) {
        Modifier
    } else {
        Modifier.drawBehind {
            val outline = themedShape.createOutline(size, layoutDirection, this)
            drawIntoCanvas { it.drawOutline(outline, focusGlowPaint(glowColor, glowPx.dp.toPx())) }
        }
    }
    Surface(
        modifier = modifier
            .then(glow)
            .themeFill(fill, themedShape, opacity, PluviaTheme.fillSlideSec),
        shape = themedShape,
        // The fill paints the background, so the surface itself stays clear under it.
        color = if (fill != null) Color.Transparent else color.copy(alpha = color.alpha * opacity),
        contentColor = contentColor,
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
        border = themedBorder,
        content = content,
    )
}

/** A dialog surface: in the theme's menu style when it has one, else a plain [Surface]. */
@Composable
fun ThemedDialogSurface(
    modifier: Modifier = Modifier,
    shape: Shape = AlertDialogDefaults.shape,
    color: Color = PluviaTheme.dialogContainerColor,
    contentColor: Color = contentColorFor(color),
    content: @Composable () -> Unit,
) {
    val menuStyle = PluviaTheme.spec.menuStyle
    if (menuStyle == null) {
        Surface(modifier = modifier, shape = shape, color = color, contentColor = contentColor, content = content)
    } else {
        MenuStyledDialogSurface(
            menuStyle = menuStyle,
            modifier = modifier,
            shape = shape,
            color = color,
            contentColor = contentColor,
            content = content,
        )
    }
}

/**
 * Gives [content] the theme's menu colours as its surface and text colours, so dialogs and
 * menus drawn inside read like the theme's menus. Without theme menu colours it changes nothing.
 */
@Composable
fun MenuColorScope(content: @Composable () -> Unit) {
    val spec = PluviaTheme.spec
    if (spec.menu == null && spec.onMenu == null) {
        content()
        return
    }
    val scheme = MaterialTheme.colorScheme
    val menu = PluviaTheme.menuContainerColor
    val onMenu = PluviaTheme.onMenuColor(scheme.onSurface)
    MaterialTheme(
        colorScheme = scheme.copy(
            surface = menu,
            surfaceContainer = menu,
            surfaceContainerHigh = menu,
            onSurface = onMenu,
            onSurfaceVariant = onMenu.copy(alpha = 0.75f),
        ),
        typography = MaterialTheme.typography,
        shapes = MaterialTheme.shapes,
        content = content,
    )
}
