package app.jalmetra.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.MenuItemColors
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.isSpecified

import app.jalmetra.theme.ThemeBar
import app.jalmetra.theme.ThemeHero
import app.jalmetra.theme.ThemeLayout
import app.jalmetra.theme.ThemeSpec

import java.io.File
import java.util.Locale

import timber.log.Timber

/**
 * The app's colour roles beyond the Material scheme: focus ring colours, accents, the raised and
 * panel surfaces, borders, muted text and the brand gradient.
 */
@Immutable
data class PluviaColors(
    val focus: Color,
    val focusAlt: Color,
    val accentCyan: Color,
    val accentPurple: Color,
    val accentPink: Color,
    val accentSuccess: Color,
    val accentWarning: Color,
    val accentDanger: Color,
    val surfaceElevated: Color,
    val surfacePanel: Color,
    val borderDefault: Color,
    val textMuted: Color,
    val brandGradient: List<Color>,
)

/** A button underline: its thickness and paint. */
@Immutable
data class ButtonUnderline(val width: Dp, val brush: Brush)

/** The app's own look, used whenever no theme is installed (and for every value a theme leaves unset). */
private object PlainLook {
    val background = Color(0xFF0E1116)
    val surface = Color(0xFF171B22)
    val surfaceVariant = Color(0xFF222833)
    val onSurface = Color(0xFFE6EAF0)
    val onSurfaceVariant = Color(0xFFA9B1BD)
    val outline = Color(0xFF3A4250)
    val cyan = Color(0xFF22D3EE)
    val purple = Color(0xFF8B5CF6)
    val pink = Color(0xFFEC4899)

    val colors = PluviaColors(
        focus = cyan,
        focusAlt = purple,
        accentCyan = cyan,
        accentPurple = purple,
        accentPink = pink,
        accentSuccess = Color(0xFF22C55E),
        accentWarning = Color(0xFFF59E0B),
        accentDanger = Color(0xFFEF4444),
        surfaceElevated = Color(0xFF1C212B),
        surfacePanel = Color(0xFF151922),
        borderDefault = outline,
        textMuted = Color(0xFF9AA3AF),
        brandGradient = listOf(cyan, purple, pink),
    )

    val colorScheme = darkColorScheme(
        primary = cyan,
        onPrimary = Color(0xFF00131C),
        secondary = purple,
        onSecondary = Color.White,
        tertiary = pink,
        background = background,
        onBackground = onSurface,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = onSurfaceVariant,
        surfaceContainer = surface,
        surfaceContainerHigh = surfaceVariant,
        outline = outline,
        outlineVariant = Color(0xFF2A313C),
    )
}

/** Corner radius a theme's `cornerRadius` is measured against: a theme at 12 dp changes nothing. */
private const val REFERENCE_RADIUS_DP = 12f

private val LocalThemeSpec = staticCompositionLocalOf { ThemeSpec.EMPTY }

/**
 * The app theme: the Material scheme and typography plus [PluviaTheme]'s values, taken from
 * [themeSpec] (the active custom theme, [ThemeSpec.EMPTY] for none). Every value the spec leaves
 * unset keeps the app's plain look.
 */
@Composable
fun PluviaTheme(
    themeSpec: ThemeSpec = ThemeSpec.EMPTY,
    content: @Composable () -> Unit,
) {
    val colorScheme = remember(themeSpec) { themedColorScheme(themeSpec) }
    val base = MaterialTheme.typography
    val typography = remember(themeSpec, base) { themedTypography(themeSpec, base) }
    CompositionLocalProvider(LocalThemeSpec provides themeSpec) {
        MaterialTheme(colorScheme = colorScheme, typography = typography, content = content)
    }
}

private fun Int.color(): Color = Color(this)

private fun themedColorScheme(spec: ThemeSpec): ColorScheme {
    val plain = PlainLook.colorScheme
    if (spec.isEmpty) return plain
    return plain.copy(
        primary = spec.primary?.color() ?: plain.primary,
        onPrimary = spec.onPrimary?.color() ?: plain.onPrimary,
        background = spec.background?.color() ?: plain.background,
        onBackground = spec.text?.color() ?: plain.onBackground,
        surface = spec.surface?.color() ?: plain.surface,
        onSurface = spec.text?.color() ?: plain.onSurface,
        surfaceVariant = spec.surfaceVariant?.color() ?: plain.surfaceVariant,
        onSurfaceVariant = spec.textMuted?.color() ?: plain.onSurfaceVariant,
        surfaceContainer = spec.surface?.color() ?: plain.surfaceContainer,
        surfaceContainerHigh = spec.surfaceVariant?.color() ?: plain.surfaceContainerHigh,
        outline = spec.outline?.color() ?: plain.outline,
    )
}

/** The theme's font file as a family, or null when there is none or it can't be read. */
private fun themeFont(spec: ThemeSpec): FontFamily? {
    val path = spec.fontFile ?: return null
    val file = File(path)
    if (!file.isFile) return null
    return runCatching { FontFamily(Font(file)) }
        .onFailure { Timber.w(it, "Theme font unreadable: %s", path) }
        .getOrNull()
}

private fun themedTypography(spec: ThemeSpec, base: Typography): Typography {
    val font = themeFont(spec)
    val t = spec.typography
    val scale = t?.scale ?: 1f
    val spacing = t?.letterSpacingEm
    if (font == null && t == null) return base
    fun TextStyle.themed(): TextStyle = copy(
        fontFamily = font ?: fontFamily,
        fontSize = if (fontSize.isSpecified) fontSize * scale else fontSize,
        lineHeight = if (lineHeight.isSpecified) lineHeight * scale else lineHeight,
        letterSpacing = spacing?.em ?: letterSpacing,
    )
    return base.copy(
        displayLarge = base.displayLarge.themed(),
        displayMedium = base.displayMedium.themed(),
        displaySmall = base.displaySmall.themed(),
        headlineLarge = base.headlineLarge.themed(),
        headlineMedium = base.headlineMedium.themed(),
        headlineSmall = base.headlineSmall.themed(),
        titleLarge = base.titleLarge.themed(),
        titleMedium = base.titleMedium.themed(),
        titleSmall = base.titleSmall.themed(),
        bodyLarge = base.bodyLarge.themed(),
        bodyMedium = base.bodyMedium.themed(),
        bodySmall = base.bodySmall.themed(),
        labelLarge = base.labelLarge.themed(),
        labelMedium = base.labelMedium.themed(),
        labelSmall = base.labelSmall.themed(),
    )
}

/**
 * The active theme's values as the UI reads them. Each member resolves the spec given to
 * [PluviaTheme]; with no theme (or a value the theme leaves unset) it is the plain look or the
 * caller's default.
 */
object PluviaTheme {
    /** The active theme's spec; [ThemeSpec.EMPTY] without a theme. */
    val spec: ThemeSpec
        @Composable @ReadOnlyComposable get() = LocalThemeSpec.current

    /** True while a custom theme is active. */
    val isThemed: Boolean
        @Composable @ReadOnlyComposable get() = !spec.isEmpty

    val colors: PluviaColors
        @Composable @ReadOnlyComposable get() {
            val s = spec
            if (s.isEmpty) return PlainLook.colors
            val plain = PlainLook.colors
            val focus = s.focus?.color() ?: plain.focus
            val primary = s.primary?.color()
            return plain.copy(
                focus = focus,
                focusAlt = primary ?: plain.focusAlt,
                accentCyan = s.focus?.color() ?: plain.accentCyan,
                accentPurple = primary ?: plain.accentPurple,
                surfaceElevated = s.surface?.color() ?: plain.surfaceElevated,
                surfacePanel = s.surfaceVariant?.color() ?: plain.surfacePanel,
                borderDefault = s.outline?.color() ?: plain.borderDefault,
                textMuted = s.textMuted?.color() ?: plain.textMuted,
                brandGradient = s.accentGradient?.colors?.map { it.color() }?.takeIf { it.size >= 2 }
                    ?: plain.brandGradient,
            )
        }

    // ----- shapes -----

    /** [base] scaled by the theme's corner radius (measured against 12 dp); [base] without one. */
    @Composable
    @ReadOnlyComposable
    fun radius(base: Dp): Dp {
        val themed = spec.cornerRadiusDp?.takeIf { it.isFinite() && it >= 0f } ?: return base
        return base * (themed / REFERENCE_RADIUS_DP)
    }

    @Composable
    @ReadOnlyComposable
    fun shape(base: Dp): Shape = RoundedCornerShape(radius(base))

    // ----- focus -----

    val focusStyle: ThemedFocusStyle
        @Composable get() = themedFocusStyle(spec, colors, LocalDensity.current.density)

    /** The theme's focus glow radius, or null for none. */
    val focusGlow: Dp?
        @Composable @ReadOnlyComposable get() = spec.focusGlowDp?.takeIf { it > 0f }?.dp

    val underlineSlideSec: Float?
        @Composable @ReadOnlyComposable get() = spec.motion?.underlineSlideSec

    val fillSlideSec: Float?
        @Composable @ReadOnlyComposable get() = spec.motion?.fillSlideSec

    // ----- buttons -----

    /** The accent gradient as a brush: the theme's, else the brand gradient. */
    val accentGradientBrush: Brush
        @Composable get() = spec.accentGradient?.let { cssGradientBrush(it, LocalDensity.current.density) }
            ?: Brush.horizontalGradient(colors.brandGradient)

    @Composable
    fun outlinedButtonColors(): ButtonColors {
        val s = spec
        return ButtonDefaults.outlinedButtonColors(
            containerColor = s.button?.color() ?: Color.Transparent,
            contentColor = s.onButton?.color() ?: MaterialTheme.colorScheme.primary,
        )
    }

    @Composable
    fun tonalButtonColors(): ButtonColors {
        val s = spec
        val defaults = ButtonDefaults.filledTonalButtonColors()
        return ButtonDefaults.filledTonalButtonColors(
            containerColor = s.button?.color() ?: defaults.containerColor,
            contentColor = s.onButton?.color() ?: defaults.contentColor,
        )
    }

    @Composable
    @ReadOnlyComposable
    fun buttonColor(default: Color): Color = spec.button?.color() ?: default

    @Composable
    @ReadOnlyComposable
    fun onButtonColor(default: Color): Color = spec.onButton?.color() ?: default

    @Composable
    @ReadOnlyComposable
    fun onButtonFocusColor(default: Color): Color = spec.controls?.onButtonFocus?.color() ?: default

    /** The theme's button underline, or null when it sets no positive width. */
    val buttonUnderline: ButtonUnderline?
        @Composable @ReadOnlyComposable get() {
            val c = spec.controls ?: return null
            val width = c.buttonUnderlineDp?.takeIf { it > 0f } ?: return null
            val color = c.buttonUnderlineColor?.color() ?: colors.focus
            return ButtonUnderline(width.dp, SolidColor(color))
        }

    // ----- toggles and sliders -----

    /** The switched-on fill of toggles and sliders: the theme's fill or toggle colour, else null. */
    val toggleFill: Brush?
        @Composable get() {
            val s = spec
            val density = LocalDensity.current.density
            s.controls?.toggleOn?.let { fill -> themeFillBrush(fill, density)?.let { return it } }
            return s.toggle?.let { SolidColor(it.color()) }
        }

    @Composable
    @ReadOnlyComposable
    fun toggleColor(default: Color): Color =
        spec.toggle?.color() ?: spec.controls?.toggleOn?.color?.color() ?: default

    @Composable
    @ReadOnlyComposable
    fun sliderTrackColor(default: Color): Color = spec.controls?.sliderTrack?.color() ?: default

    @Composable
    @ReadOnlyComposable
    fun sliderThumbColor(default: Color): Color = spec.controls?.sliderThumb?.color() ?: default

    /** The theme's switch look, or null when the theme styles no part of a switch. */
    val switchStyle: ThemedSwitchStyle?
        @Composable get() {
            val s = spec
            val c = s.controls
            val styled = s.toggle != null || c?.toggleOn != null || c?.toggleOff != null ||
                c?.thumbOn != null || c?.thumbOff != null
            if (!styled) return null
            val scheme = MaterialTheme.colorScheme
            return ThemedSwitchStyle(
                trackOn = toggleFill ?: SolidColor(scheme.primary),
                trackOff = c?.toggleOff?.color() ?: scheme.surfaceVariant,
                thumbOn = c?.thumbOn?.color() ?: scheme.onPrimary,
                thumbOff = c?.thumbOff?.color() ?: scheme.outline,
            )
        }

    // ----- menus and dialogs -----

    val menuContainerColor: Color
        @Composable get() {
            val s = spec
            val color = s.menu?.color() ?: return MenuDefaults.containerColor
            return s.menuStyle?.opacity?.let { color.copy(alpha = color.alpha * it) } ?: color
        }

    @Composable
    @ReadOnlyComposable
    fun menuShape(default: Shape): Shape =
        spec.menuStyle?.cornerRadiusDp?.takeIf { it >= 0f }?.let { RoundedCornerShape(it.dp) } ?: default

    /** The menu border the theme's menu style sets, or null. */
    val menuBorder: BorderStroke?
        @Composable @ReadOnlyComposable get() {
            val m = spec.menuStyle ?: return null
            val width = m.borderDp?.takeIf { it > 0f } ?: return null
            return BorderStroke(width.dp, m.borderColor?.color() ?: colors.borderDefault)
        }

    @Composable
    @ReadOnlyComposable
    fun onMenuColor(default: Color): Color = spec.onMenu?.color() ?: default

    /** Menu item colours: the theme's menu text colour, and its focus text colour while filled. */
    @Composable
    fun menuItemColors(): MenuItemColors {
        val s = spec
        val defaults = MenuDefaults.itemColors()
        val text = s.onMenu?.color() ?: defaults.textColor
        return MenuDefaults.itemColors(
            textColor = text,
            leadingIconColor = s.onMenu?.color() ?: defaults.leadingIconColor,
            trailingIconColor = s.onMenu?.color() ?: defaults.trailingIconColor,
        )
    }

    val dialogContainerColor: Color
        @Composable get() =
            spec.menu?.color() ?: spec.surface?.color() ?: AlertDialogDefaults.containerColor

    val dialogTitleColor: Color
        @Composable get() =
            spec.onMenu?.color() ?: spec.textRoles?.heading?.color() ?: spec.text?.color()
                ?: AlertDialogDefaults.titleContentColor

    val dialogTextColor: Color
        @Composable get() =
            spec.onMenu?.color() ?: spec.text?.color() ?: AlertDialogDefaults.textContentColor

    val progressColor: Color
        @Composable @ReadOnlyComposable get() = spec.primary?.color() ?: colors.accentCyan

    // ----- text -----

    val centerTitles: Boolean
        @Composable @ReadOnlyComposable get() = spec.layout?.titleAlign?.lowercase(Locale.ROOT) == "center"

    @Composable
    @ReadOnlyComposable
    fun headingColor(default: Color): Color = spec.textRoles?.heading?.color() ?: default

    @Composable
    @ReadOnlyComposable
    fun subtitleColor(default: Color): Color = spec.textRoles?.subtitle?.color() ?: default

    /** The hero title's outline, or null when the theme draws none. */
    val titleOutline: ThemedTextOutline?
        @Composable @ReadOnlyComposable get() {
            val l = spec.layout ?: return null
            val width = l.titleStrokeDp?.takeIf { it > 0f } ?: return null
            return ThemedTextOutline(width.dp, l.titleStrokeColor?.color() ?: Color.Black, (l.titleStrokeBlurDp ?: 0f).dp)
        }

    /** The hero subtitle's outline, or null when the theme draws none. */
    val subtitleOutline: ThemedTextOutline?
        @Composable @ReadOnlyComposable get() {
            val l = spec.layout ?: return null
            val width = l.subtitleStrokeDp?.takeIf { it > 0f } ?: return null
            return ThemedTextOutline(width.dp, l.subtitleStrokeColor?.color() ?: Color.Black, (l.subtitleStrokeBlurDp ?: 0f).dp)
        }

    /** [style] with the theme's title scale, heading weight and heading case applied. */
    @Composable
    @ReadOnlyComposable
    fun titleTextStyle(style: TextStyle): TextStyle {
        val t = spec.typography ?: return style
        val scale = t.titleScale ?: 1f
        return style.copy(
            fontSize = if (style.fontSize.isSpecified) style.fontSize * scale else style.fontSize,
            fontWeight = t.headingWeight?.let { FontWeight(it) } ?: style.fontWeight,
        )
    }

    /** [text] in the theme's text case: upper case when the theme makes all text upper case. */
    @Composable
    @ReadOnlyComposable
    fun allText(text: String): String =
        if (spec.typography?.allUppercase == true) text.uppercase(Locale.getDefault()) else text

    // ----- library layout -----

    /** The theme's library layout; an empty one without a theme. */
    val layout: ThemeLayout
        @Composable @ReadOnlyComposable get() = spec.layout ?: ThemeLayout()

    val hero: ThemeHero?
        @Composable @ReadOnlyComposable get() = spec.hero

    /** True when the theme paints its own page background (image or gradient). */
    val hasBackdrop: Boolean
        @Composable @ReadOnlyComposable get() = spec.backgroundImage != null || spec.backgroundGradient != null

    /** The screen's container colour; transparent over a theme backdrop so it shows through. */
    val screenBackground: Color
        @Composable @ReadOnlyComposable get() =
            if (hasBackdrop) Color.Transparent else MaterialTheme.colorScheme.background

    val hideFooterHints: Boolean
        @Composable @ReadOnlyComposable get() = spec.layout?.hideFooterHints ?: false

    val cardScale: Float
        @Composable @ReadOnlyComposable get() = spec.layout?.cardScale?.takeIf { it > 0f } ?: 1f

    val shelfWideFirst: Boolean
        @Composable @ReadOnlyComposable get() = spec.layout?.shelfWideFirst ?: false

    val shelfHideTitle: Boolean
        @Composable @ReadOnlyComposable get() = spec.layout?.shelfHideTitle ?: false

    val shelfHideSubtitle: Boolean
        @Composable @ReadOnlyComposable get() = spec.layout?.shelfHideSubtitle ?: false

    val shelfTitleOffsetPx: Float
        @Composable @ReadOnlyComposable get() = spec.layout?.shelfTitleOffsetPx ?: 0f

    /** Where the shelf row sits in its free space: 0 top, 0.5 centred, 1 bottom. */
    val shelfRowAnchor: Float
        @Composable @ReadOnlyComposable get() = spec.layout?.shelfRowAnchor?.coerceIn(0f, 1f) ?: 0.5f

    val shelfRowOffsetPx: Float
        @Composable @ReadOnlyComposable get() = spec.layout?.shelfRowOffsetPx ?: 0f

    /** Turned cards pose by their distance from the focused card; flat and tilted ones don't. */
    val cardPosePerSlot: Boolean
        @Composable @ReadOnlyComposable get() = spec.layout?.cardTurnDeg != null

    val cardTilt: Float
        @Composable @ReadOnlyComposable get() = spec.layout?.cardTiltDeg ?: 0f

    val cardTiltAfter: Float?
        @Composable @ReadOnlyComposable get() = spec.layout?.cardTiltAfterDeg

    val cardTurn: Float
        @Composable @ReadOnlyComposable get() = spec.layout?.cardTurnDeg ?: 0f

    val cardTurnAfter: Float?
        @Composable @ReadOnlyComposable get() = spec.layout?.cardTurnAfterDeg

    val cardFocusedFlat: Boolean
        @Composable @ReadOnlyComposable get() = spec.layout?.cardFocusedFlat ?: false

    val cardTurnPerspective: Dp?
        @Composable @ReadOnlyComposable get() = spec.layout?.cardTurnPerspectiveDp?.takeIf { it > 0f }?.dp

    val footerStyle: ThemedBarStyle
        @Composable get() = themedStyles().footer

    @Composable
    private fun themedStyles(): ThemedStyles {
        val s = spec
        val c = colors
        val scheme = MaterialTheme.colorScheme
        return ThemedStyles(
            header = barStyle(s, s.header, scheme.surface, scheme.onSurface),
            footer = barStyle(s, s.footer, scheme.surface, scheme.onSurface),
            focus = themedFocusStyle(s, c, LocalDensity.current.density),
            switch = switchStyle,
        )
    }
}

private fun barStyle(spec: ThemeSpec, bar: ThemeBar?, surface: Color, onSurface: Color): ThemedBarStyle {
    val color = bar?.color?.color() ?: spec.bar?.color() ?: surface
    val border = bar?.borderDp?.takeIf { it > 0f }?.let { BorderStroke(it.dp, bar.borderColor?.color() ?: Color.Transparent) }
    return ThemedBarStyle(
        themed = bar != null || spec.bar != null,
        color = color,
        fill = bar?.fill,
        border = border,
        glowColor = bar?.glowColor?.color(),
        glow = (bar?.glowDp ?: 0f).dp,
        blur = (bar?.blurDp ?: 0f).dp,
        contentColor = bar?.textColor?.color() ?: spec.text?.color() ?: onSurface,
        heightScale = bar?.heightScale?.takeIf { it > 0f } ?: 1f,
    )
}

private fun themedFocusStyle(spec: ThemeSpec, colors: PluviaColors, density: Float): ThemedFocusStyle {
    val f = spec.focusStyle
    val ring = f?.ringColor?.color()
    return ThemedFocusStyle(
        ringWidth = (f?.ringDp ?: 2f).coerceAtLeast(0f).dp,
        ringColor = ring ?: colors.focus,
        // A theme's own ring colour draws as a still stroke lightened along the sweep; without
        // one the ring keeps the app's two-colour sweep.
        ringColorAlt = ring?.let { lerp(it, Color.White, 0.35f) } ?: colors.focusAlt,
        sweep = ring == null,
        glow = spec.focusGlowDp?.takeIf { it > 0f }?.dp,
        fill = f?.fill?.takeIf { it.isNotEmpty() },
        onFill = f?.onFill?.color(),
        underline = f?.underline?.let { cssGradientBrush(it, density) },
        underlineHeight = (f?.underlineDp ?: 2f).dp,
        blink = f?.blink ?: false,
    )
}
