package app.jalmetra.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import app.jalmetra.theme.ThemeFill
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.themeFill

/** True when a theme restyles its buttons (any fill, a focus content color or an underline). */
val hasThemedButtonLook: Boolean
	@Composable get() = PluviaTheme.spec.controls?.let {
		// Null fills compare unequal to false, so they count as absent, as do empty ones. A
		// missing underline width counts as zero.
		it.buttonFill?.isEmpty == false || it.buttonFocusFill?.isEmpty == false
			|| it.onButtonFocus != null || (it.buttonUnderlineDp ?: 0f) > 0f
	} ?: false

/** True when a theme gives buttons a container fill, focused or not. */
val hasThemedButtonFill: Boolean
	@Composable get() = PluviaTheme.spec.controls?.let {
		it.buttonFill?.isEmpty == false || it.buttonFocusFill?.isEmpty == false
	} ?: false

/**
 * The themed button surface: the button fill (the focus fill while focused,
 * falling back to the normal fill) plus the underline, when the theme defines
 * them. Apply at the top of a button's modifier chain; without controls it
 * returns the modifier unchanged.
 */
@Composable
fun Modifier.themedButtonFill(focused: Boolean, shape: Shape): Modifier {
	val c = PluviaTheme.spec.controls ?: return this
	val fill: ThemeFill? = c.buttonFill?.takeUnless { it.isEmpty }
	val focusFill: ThemeFill? = c.buttonFocusFill?.takeUnless { it.isEmpty }
		?: fill
	val selected = if (themedFocused(focused)) focusFill else fill
	// Neither fill defined leaves the chain untouched, even while focused.
	val filled = if (selected != null) this.themeFill(selected, shape) else this
	// Without an underline only the fill (if any) is applied.
	val underline = PluviaTheme.buttonUnderline ?: return filled
	return filled.drawWithContent {
		// The content is drawn first, so the underline paints over it.
		drawContent()
		// The underline sits inside the bottom of the bounds. For example, with a height of 40px
		// and a 3px stroke it spans y=37 to 40 across the full width.
		val stroke = underline.width.toPx()
		drawRect(
			brush = underline.brush,
			topLeft = Offset(0f, size.height - stroke),
			size = Size(size.width, stroke),
		)
	}
}

/** Button content color, swapped for the theme's focus content color while focused. */
@Composable
fun themedButtonContent(focused: Boolean, color: Color): Color =
	if (themedFocused(focused)) PluviaTheme.onButtonFocusColor(color) else color

/**
 * Material3 [OutlinedButton] carrying the shared focus ring and, for themes
 * that restyle buttons, the themed look from [ThemedLookOutlinedButton].
 *
 * Without a themed button look the plain Material button is used.
 */
@Composable
@NonRestartableComposable
fun ThemedOutlinedButton(
	onClick: () -> Unit,
	modifier: Modifier = Modifier,
	enabled: Boolean = true,
	shape: Shape = ButtonDefaults.outlinedShape,
	colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
	elevation: ButtonElevation? = null,
	stroke: BorderStroke? = ButtonDefaults.outlinedButtonBorder(enabled),
	contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
	interactionSource: MutableInteractionSource? = null,
	content: @Composable RowScope.() -> Unit,
) {
	// One source is shared by the focus ring and the button, so the ring tracks the button's own
	// focus. A caller's source is used as given.
	val source = interactionSource ?: remember { MutableInteractionSource() }
	val focusedModifier = modifier.focusRing(source, shape, 2.dp)

	// Themes without button styling get the stock button, with the container color and border
	// unchanged.
	if (!hasThemedButtonLook) {
		OutlinedButton(
			onClick = onClick,
			modifier = focusedModifier,
			enabled = enabled,
			shape = shape,
			colors = colors,
			elevation = elevation,
			border = stroke,
			contentPadding = contentPadding,
			interactionSource = source,
			content = content,
		)
	} else {
		ThemedLookOutlinedButton(
			onClick = onClick,
			modifier = focusedModifier,
			enabled = enabled,
			shape = shape,
			colors = colors,
			elevation = elevation,
			stroke = stroke,
			contentPadding = contentPadding,
			interactionSource = source,
			content = content,
		)
	}
}

/**
 * Outlined button with the themed fill and underline.
 *
 * The fill is painted by [themedButtonFill] (which shows the focused fill only
 * while focused) and the container is made transparent, so the Material
 * container's own color does not cover it.
 */
@Composable
fun ThemedLookOutlinedButton(
	onClick: () -> Unit,
	modifier: Modifier,
	enabled: Boolean,
	shape: Shape,
	colors: ButtonColors,
	elevation: ButtonElevation?,
	stroke: BorderStroke?,
	contentPadding: PaddingValues,
	interactionSource: MutableInteractionSource?,
	content: @Composable RowScope.() -> Unit,
) {
	// Called from ThemedOutlinedButton this is never null. The fallback only serves direct
	// callers, and then only this button observes its focus.
	val source = interactionSource ?: remember { MutableInteractionSource() }
	val focused by source.collectIsFocusedAsState()

	// An outline on top of the fill would read as a ring around the button,
	// so the border is dropped whenever the fill is live.
	val filled = hasThemedButtonFill
	OutlinedButton(
		onClick = onClick,
		modifier = modifier
			.themedButtonFill(focused = focused, shape = shape),
		enabled = enabled,
		shape = shape,
		colors = colors.copy(
			containerColor = if (filled) Color.Transparent else colors.containerColor,
			contentColor = themedButtonContent(
				focused = focused,
				color = colors.contentColor,
			),
		),
		elevation = elevation,
		border = if (filled) null else stroke,
		contentPadding = contentPadding,
		interactionSource = source,
		content = content,
	)
}
