/*
 * Reusable Compose pieces for themed screens and dialogs: circular and rounded icon badges, a back
 * button that animates on focus, a bordered surface with a tinted top wash, benefit rows and
 * cards, metric tiles, status pills, and dialog and text buttons. Colours and corner shapes are
 * read from PluviaTheme while composing, so they follow whichever theme values are current. The
 * pieces build on each other: BenefitCard wraps BenefitRow, which places an IconTile beside its
 * text. Each focusable control remembers one MutableInteractionSource and hands it to both the
 * Material control and the focus ring, so a single focus state drives the ring, colours and scale.
 */
package app.jalmetra.ui.component

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.jalmetra.R
import app.jalmetra.ui.screen.support.supportButtonColors
import app.jalmetra.ui.theme.MenuStyledDialogSurface
import app.jalmetra.ui.theme.PluviaTheme

/**
 * The circle's fill is a radial gradient from color at bgAlpha in the centre to transparent at the
 * rim, clipped to a circle of the given size. With the defaults, a 56 dp circle holds a 28 dp icon
 * over a 0.2-alpha glow. The icon has no content description, so accessibility services treat it
 * as decorative.
 */
@Composable
fun HeroBadge(
    icon: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    iconSize: Dp = 28.dp,
    bgAlpha: Float = 0.2f,
    iconAlpha: Float = 1f,
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(
                Brush.radialGradient(
                    colors = listOf(color.copy(alpha = bgAlpha), Color.Transparent),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = color.copy(alpha = iconAlpha),
        )
    }
}

@Composable
fun FocusScaleBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps one source across recompositions; a fresh source on each pass would drop the
    // focus state collected on the next line.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // A focus change springs the scale between 1.0 and 1.1 with a medium bouncy spring, so the
    // button overshoots a little before it settles.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.1f else 1.0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium,
        ),
        label = "backButtonScale",
    )

    // scale comes first and acts as a graphics transform, so the 44 dp circle, border included,
    // looks about 48.4 dp when focused without changing its layout size. selectable uses the
    // shared source so focus is tracked, reports focus as its selected state, and has no ripple,
    // so the colour swap below is the only press and focus feedback.
    Box(
        modifier = modifier
            .scale(scale)
            .size(44.dp)
            .clip(CircleShape)
            .then(
                if (isFocused) {
                    // When focused, the button shows a 20% cyan accent fill and a 2 dp ring at 60%
                    // of the same accent.
                    Modifier.background(PluviaTheme.colors.accentCyan.copy(alpha = 0.2f))
                        .border(2.dp, PluviaTheme.colors.accentCyan.copy(alpha = 0.6f), CircleShape)
                } else {
                    // At rest it uses the elevated surface colour with a 1 dp border at 30% alpha.
                    Modifier.background(PluviaTheme.colors.surfaceElevated)
                        .border(1.dp, PluviaTheme.colors.borderDefault.copy(alpha = 0.3f), CircleShape)
                },
            )
            .selectable(
                selected = isFocused,
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The arrow tint follows focus, and the string resource gives the button its spoken label.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = stringResource(R.string.back),
            modifier = Modifier.size(24.dp),
            tint = if (isFocused) PluviaTheme.colors.accentCyan else Color.White.copy(alpha = 0.8f),
        )
    }
}

@Composable
fun IconTile(
    icon: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // This is a 36 dp square with 10 dp theme corners and a 15% wash of color behind a 20 dp icon
    // at full color. BenefitRow uses it as its leading tile.
    Box(
        modifier
            .size(36.dp)
            .clip(PluviaTheme.shape(10.dp))
            .background(color.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = color,
        )
    }
}

// Surface with a shared surface fill and accent-tinted gradient wash across
// the top.
@Composable
fun GradientBorderSurface(
    modifier: Modifier = Modifier,
    accent: Color = PluviaTheme.colors.accentCyan,
    brush: Brush? = null,
    menuStyled: Boolean = false,
    content: @Composable () -> Unit,
) {
    // One 20 dp shape is used for both the Surface outline and the border stroke, so the border
    // follows the clipped corners.
    val shape = PluviaTheme.shape(20.dp)
    // verticalGradient takes pixel positions, so the 120 dp wash length is converted with the
    // current density; at density 2.0 the wash fades out 240 px from the top, whatever the surface
    // height.
    val washEnd = with(LocalDensity.current) { 120.dp.toPx() }
    // The theme's menu style is consulted only when menuStyled is true; otherwise it stays null
    // and the plain Surface branch below is chosen.
    val currentMenuStyle = if (menuStyled) PluviaTheme.spec.menuStyle else null
    // A caller-supplied brush replaces the default border, which is the brand gradient with each
    // colour at 60% alpha.
    val border = BorderStroke(
        width = 1.dp,
        brush = brush ?: Brush.linearGradient(
            colors = PluviaTheme.colors.brandGradient.map { it.copy(alpha = 0.6f) },
        ),
    )

    // The content is built once so both branches draw the same wash and content.
    val surfaceContent: @Composable () -> Unit = {
        Box {
            // matchParentSize sizes the wash to the box after the content is measured, so the wash
            // never affects the size. It is drawn first, so it sits beneath the content.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(accent.copy(alpha = 0.1f), Color.Transparent),
                            startY = 0f,
                            endY = washEnd,
                        ),
                    ),
            )
            content()
        }
    }

    if (currentMenuStyle == null) {
        Surface(
            modifier = modifier,
            shape = shape,
            color = PluviaTheme.colors.surfaceElevated,
            contentColor = MaterialTheme.colorScheme.onSurface,
            border = border,
            content = surfaceContent,
        )
    } else {
        // Tonal and shadow elevation are pinned to zero so the menu-styled path keeps the same
        // flat fill as the plain Surface.
        MenuStyledDialogSurface(
            menuStyle = currentMenuStyle,
            modifier = modifier,
            shape = shape,
            color = PluviaTheme.colors.surfaceElevated,
            contentColor = MaterialTheme.colorScheme.onSurface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = border,
            content = surfaceContent,
        )
    }
}

// Shared benefit row: tinted icon tile + bold title + optional muted body.
@Composable
fun BenefitRow(
    title: String,
    icon: ImageVector,
    iconTint: Color,
    modifier: Modifier = Modifier,
    body: String? = null,
    emphasized: Boolean = false,
) {
    // The tile and text are centred vertically with a 12 dp gap between them.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon, iconTint)
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // emphasized swaps the default SemiBold titleMedium with extra letter spacing for a
            // Medium-weight bodyLarge.
            Text(
                title,
                style = (if (emphasized) {
                    MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium)
                } else {
                    MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.3.sp,
                    )
                }),
                color = MaterialTheme.colorScheme.onSurface,
            )
            // A null body is left out entirely, so the title alone centres against the tile.
            if (body != null) {
                Text(
                    body,
                    style = MaterialTheme.typography.bodySmall,
                    color = PluviaTheme.colors.textMuted,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}

/**
 * The tile stacks the label, an optional before value, the after value in color, and an optional
 * delta. For example, label "Load", before "4.2 s", after "1.8 s" and delta "-57%" give four
 * lines. deltaColor defaults to the success accent whatever the delta text says, since the text is
 * never inspected.
 */
@Composable
fun MetricDeltaTile(
    label: String,
    after: String,
    color: Color,
    modifier: Modifier = Modifier,
    before: String? = null,
    delta: String? = null,
    deltaColor: Color = PluviaTheme.colors.accentSuccess,
) {
    // Clip and border use equal 14 dp shapes so the border lies on the clipped edge. Padding is
    // applied last, so the panel colour fills the whole tile and only the text is inset.
    Column(
        modifier
            .clip(PluviaTheme.shape(14.dp))
            .background(PluviaTheme.colors.surfacePanel)
            .border(1.dp, PluviaTheme.colors.borderDefault.copy(alpha = 0.3f), PluviaTheme.shape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = PluviaTheme.colors.textMuted,
        )
        if (before != null) {
            Text(
                before,
                style = MaterialTheme.typography.labelSmall,
                color = PluviaTheme.colors.textMuted,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        Text(
            after,
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
            color = color,
        )
        if (delta != null) {
            Text(
                delta,
                style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 0.3.sp),
                color = deltaColor,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

@Composable
fun OutcomePill(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    showDot: Boolean = true,
) {
    // RoundedCornerShape(50) means 50 percent corners, giving fully round ends at any pill height.
    // The shape goes to background rather than clip, so the children are not clipped.
    Row(
        modifier = modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // With showDot false, the 8 dp dot and its 6 dp gap both disappear, leaving only the text.
        if (showDot) {
            Box(
                Modifier
                    .size(8.dp)
                    .background(color, CircleShape),
            )
        }
        Text(
            text,
            style = MaterialTheme.typography.labelMedium,
            color = color,
        )
    }
}

// Simple rounded benefit card (no expand state).
@Composable
fun BenefitCard(
    title: String,
    body: String,
    icon: ImageVector,
    iconTint: Color,
) {
    // The padding sits on the inner row, so the surface colour extends under it. The card always
    // passes a body and never sets emphasized.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = PluviaTheme.shape(20.dp),
        color = PluviaTheme.colors.surfaceElevated,
    ) {
        BenefitRow(
            title = title,
            icon = icon,
            iconTint = iconTint,
            body = body,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        )
    }
}

// Shared primary/outlined dialog button — full-width with a focus ring.
@Composable
fun PremiumDialogButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    subtitle: String? = null,
    colors: ButtonColors? = null,
) {
    // The source is shared by focusRing and the button so the ring reacts to the same focus the
    // button receives; the themed branch also reads it.
    val interactionSource = remember { MutableInteractionSource() }
    val shape = PluviaTheme.shape(12.dp)
    // fillMaxWidth is chained after the caller's modifier, so the button always spans the width it
    // is offered.
    val fillModifier = modifier.fillMaxWidth()
    val uiControlBorderWidth = 2.dp
    val fillClickModifier = fillModifier
        .focusRing(interactionSource, shape, uiControlBorderWidth)
    val content: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
    if (primary) {
        val fill = PluviaTheme.accentGradientBrush
        // The gradient is used only when colors is null and the button is enabled. With null
        // colors and enabled true, the accent gradient is drawn behind a transparent container
        // with onPrimary text. With null colors and enabled false, there is no gradient and
        // supportButtonColors is used. When colors is given, those colors are used with no
        // gradient, whether enabled or not.
        val useGradient = colors == null && enabled
        // The gradient background is added after the focus ring on the modifier and uses the
        // button's shape, so it fills the same rounded outline behind the transparent container.
        Button(
            onClick = onClick,
            modifier = fillClickModifier.then(
                if (useGradient) Modifier.background(fill, shape) else Modifier,
            ),
            enabled = enabled,
            shape = shape,
            colors = colors ?: if (useGradient) {
                ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                supportButtonColors()
            },
            interactionSource = interactionSource,
        ) { content() }
    } else {
        // Themed skins own the button look: an optional fill behind the button
        // and a focus-aware content colour. Without a themed button look the
        // plain Material outlined button is used.
        if (hasThemedButtonLook) {
            // Focus is collected only here because only the themed path passes it into
            // themedButtonFill and themedButtonContent.
            val isFocused by interactionSource.collectIsFocusedAsState()
            val themedColors = PluviaTheme.outlinedButtonColors()
            // When hasThemedButtonFill is true, the container is made transparent and the border
            // removed, so the modifier's fill is the visible background. Otherwise the themed
            // container colour and the standard outlined border stay.
            OutlinedButton(
                onClick = onClick,
                modifier = fillClickModifier.themedButtonFill(isFocused, shape),
                enabled = enabled,
                shape = shape,
                colors = themedColors.copy(
                    containerColor = if (hasThemedButtonFill) Color.Transparent else themedColors.containerColor,
                    contentColor = themedButtonContent(isFocused, themedColors.contentColor),
                ),
                border = if (hasThemedButtonFill) null else ButtonDefaults.outlinedButtonBorder(enabled),
                interactionSource = interactionSource,
            ) { content() }
        } else {
            // This path has no focus-dependent colours; focus feedback comes only from the focus
            // ring.
            OutlinedButton(
                onClick = onClick,
                modifier = fillClickModifier,
                enabled = enabled,
                shape = shape,
                colors = PluviaTheme.outlinedButtonColors(),
                interactionSource = interactionSource,
            ) { content() }
        }
    }
}

// Shared neutral text-button style.
@Composable
fun PremiumTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = PluviaTheme.colors.textMuted,
    enabled: Boolean = true,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val shape = PluviaTheme.shape(12.dp)
    // The button fills the width and has a 2 dp focus ring drawn in its own 12 dp shape.
    TextButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .focusRing(interactionSource, shape, 2.dp),
        enabled = enabled,
        shape = shape,
        interactionSource = interactionSource,
    ) {
        // An explicit Text colour takes precedence over the TextButton's content colour, so the
        // disabled look is made here by halving the alpha. Full width with centred alignment keeps
        // wrapped lines centred across the button.
        Text(
            text = text,
            textAlign = TextAlign.Center,
            color = if (enabled) color else color.copy(alpha = 0.5f),
            fontWeight = FontWeight.Medium,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
