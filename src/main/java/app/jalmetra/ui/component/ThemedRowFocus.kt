package app.jalmetra.ui.component

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalWindowInfo
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.slidingUnderline
import app.jalmetra.ui.theme.themeFill

// Whether the active theme defines a row focus treatment (fill or underline).
// Themes without one leave rows with their existing focus visuals.
val hasThemedRowFocus: Boolean
		/**
		 * A missing focus style, or one whose fill list is empty and has no underline, counts as
		 * no themed focus; the trailing == true turns a null result into false.
		 */
		@Composable get() = PluviaTheme.spec.focusStyle?.let {
				(it.fill?.isNotEmpty() == true) || (it.underline != null)
		} == true

// Row focus only counts while the window itself has focus.
@Composable
fun themedFocused(focused: Boolean): Boolean =
		focused && LocalWindowInfo.current.isWindowFocused

// Whether the active theme defines a row FILL (not just an underline). Used to
// decide if an on-fill content tint is needed.
val hasThemedRowFocusFill: Boolean
		@Composable get() = PluviaTheme.spec.focusStyle?.fill?.isNotEmpty() == true

// Applies the theme's row focus treatment — a themeFill and/or a slidingUnderline.
// A no-op when the theme defines no row focus, so call sites keep their default
// focus visuals.
@Composable
fun Modifier.themedRowFocus(
		focused: Boolean,
		shape: Shape = RectangleShape,
		color: Color = Color.Transparent,
): Modifier {
		// Return the receiver unchanged so unfocused rows, rows in an unfocused window, and themes
		// without row focus add nothing to the chain.
		if (!themedFocused(focused) || !hasThemedRowFocus) return this
		val theme = PluviaTheme
		val fs = theme.focusStyle
		var m = this
		if (fs.fill?.isNotEmpty() == true) {
				// Only paint a flat base when the call-site passes a visible colour.
				if (color.alpha > 0f) m = m.background(color, shape)
				// Chained after the optional base colour so the theme fill is layered over it.
				m = m.themeFill(fs.fill, shape)
		}
		fs.underline?.let {
				// The underline is applied on its own, so an underline-only theme still gets it
				// without any fill.
				m = m.slidingUnderline(it, fs.underlineHeight, theme.underlineSlideSec)
		}
		return m
}

// Content tint over the themed row focus FILL.
// Returns the theme's onFill when the active theme tints its fill, otherwise the
// call-site [color] is returned unchanged so fill-less focus colour is unaffected.
@Composable
fun themedRowFocusContent(focused: Boolean, color: Color): Color =
		if (!themedFocused(focused) || !hasThemedRowFocusFill) color
		else PluviaTheme.focusStyle.onFill ?: color
