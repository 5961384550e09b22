/*
 * Builds the optimize goal picker and the plan, status and upsell texts shown around it.
 * OptimizeGoalCards lays out one selectable card per profile in OPTIMIZE_GOAL_ORDER, and each card
 * takes its icon and colour from optimizeProfileAccent. The status, plan and upsell pieces ask
 * OptimizeStatus which resource or EntitlementLine applies, then turn any PlanText into a string
 * through planText. optimizeEntitlementLine reads the signed-in preference and Membership state
 * each time it runs. The upsell button only sets Membership.plansRequested, so opening the plans
 * is left to whatever observes that flag.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.billing.Membership
import app.jalmetra.optimize.Entitlement
import app.jalmetra.optimize.EntitlementLine
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.optimize.OptimizeStatus
import app.jalmetra.optimize.PlanName
import app.jalmetra.optimize.PlanText
import app.jalmetra.ui.component.BenefitRow
import app.jalmetra.ui.component.GradientBorderSurface
import app.jalmetra.ui.component.HeroBadge
import app.jalmetra.ui.component.IconTile
import app.jalmetra.ui.component.PremiumDialogButton
import app.jalmetra.ui.component.focusRing
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.contentColor
import app.jalmetra.ui.theme.themedFocusRow
import app.jalmetra.ui.theme.themedRowFocus

import java.text.DateFormat
import java.util.Date

// Display order for the goal cards.
val OPTIMIZE_GOAL_ORDER = listOf(
    OptimizeProfile.BALANCED,
    OptimizeProfile.QUALITY,
    OptimizeProfile.PERFORMANCE,
    OptimizeProfile.POWER,
    OptimizeProfile.POTATO,
)

/** Resolves the plan labels inside a [PlanText] to localized names, then formats it. */
@Composable
fun planText(text: PlanText): String {
    // Both plan names are resolved once, before mapping, so every PlanName placeholder in args
    // maps to a ready string whatever its position.
    val basic = stringResource(R.string.jalmetra_account_plan_basic)
    val pro = stringResource(R.string.jalmetra_account_plan_pro)
    // Plan placeholders become localized names, and every other argument passes through unchanged
    // (a missing one as empty text).
    val formatArgs = text.args.map {
        when (it) {
            PlanName.BASIC -> basic
            PlanName.PRO -> pro
            else -> it ?: ""
        }
    } + listOfNotNull(text.date?.let {
        // Date(it) reads the value as epoch milliseconds, and the format follows the default
        // locale's medium date style.
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it))
    })
    // Copied to a local so the null check below smart-casts it to a non-null count.
    val quantity = text.quantity
    return if (quantity != null) {
        // The quantity only chooses the plural form; the number is printed only if it is also
        // among the format arguments.
        pluralStringResource(text.res, quantity, *formatArgs.toTypedArray())
    } else {
        stringResource(text.res, *formatArgs.toTypedArray())
    }
}

/**
 * Gives each profile a fixed icon and theme colour; this when has no else branch, so a new
 * OptimizeProfile value will not compile until it gets a branch here. BALANCED and PERFORMANCE
 * share cyan and differ only by icon.
 */
@Composable
internal fun optimizeProfileAccent(profile: OptimizeProfile) = when (profile) {
    OptimizeProfile.POTATO -> OptimizeAccent(Icons.Filled.Grass, PluviaTheme.colors.accentPink)
    OptimizeProfile.BALANCED -> OptimizeAccent(Icons.Filled.Tune, PluviaTheme.colors.accentCyan)
    OptimizeProfile.PERFORMANCE -> OptimizeAccent(Icons.Filled.Speed, PluviaTheme.colors.accentCyan)
    OptimizeProfile.QUALITY -> OptimizeAccent(Icons.Filled.GraphicEq, PluviaTheme.colors.accentPurple)
    OptimizeProfile.POWER -> OptimizeAccent(Icons.Filled.Thermostat, PluviaTheme.colors.accentWarning)
    OptimizeProfile.OFF -> OptimizeAccent(Icons.Filled.PowerSettingsNew, PluviaTheme.colors.textMuted)
}

/**
 * Maps a factor key to an accent; null and unrecognised keys fall back to the AutoAwesome icon in
 * purple, and the three CPU and GPU keys all share the Speed icon in cyan.
 */
@Composable
internal fun optimizeAccentFor(topFactorKey: String?) = when (topFactorKey) {
    "memory" -> OptimizeAccent(Icons.Filled.Memory, PluviaTheme.colors.accentPink)
    "thermal_gpu" -> OptimizeAccent(Icons.Filled.Thermostat, PluviaTheme.colors.accentWarning)
    "cpu_multi", "cpu_single", "gpu" -> OptimizeAccent(Icons.Filled.Speed, PluviaTheme.colors.accentCyan)
    "present_locked" -> OptimizeAccent(Icons.Filled.GraphicEq, PluviaTheme.colors.accentPurple)
    else -> OptimizeAccent(Icons.Rounded.AutoAwesome, PluviaTheme.colors.accentPurple)
}

/**
 * Outlined tag whose border and text share one colour; the padding comes after the border, so it
 * sits inside the outline.
 */
@Composable
fun OptimizeTag(text: String, color: Color, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier
            .border(1.dp, color, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Leaves the decision to OptimizeStatus.entitlementLine, adding membership and plan key as read at
 * this call. signedIn defaults to the stored preference's current value. A null result means there
 * is nothing to show, and callers return early on it.
 */
@Composable
fun optimizeEntitlementLine(
    entitlement: Entitlement?,
    current: Boolean = false,
    signedIn: Boolean = PrefManager.jalmeTraSignedIn.value,
): EntitlementLine? =
    OptimizeStatus.entitlementLine(
        entitlement,
        current,
        signedIn,
        Membership.isMember(),
        Membership.planKey(),
    )

/** Small label text with slightly widened letter spacing. */
@Composable
fun OptimizeLabel(text: String, color: Color, modifier: Modifier = Modifier, textAlign: TextAlign? = null) {
    // Copies labelMedium, so widened letter spacing is the only change from the theme style.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        textAlign = textAlign,
        style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 0.3.sp),
    )
}

/** A goal profile card. [compact] renders the dimmed, tighter variant. */
@Composable
private fun OptimizeGoalCard(
    profile: OptimizeProfile,
    selected: Boolean,
    suggested: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val accent = optimizeProfileAccent(profile)
    // Remembered so it survives recomposition. The same source is handed to focusRing, to the
    // focus state below and to selectable, so focus gained through selection drives both the ring
    // and the border.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // The ring is drawn before the 4dp padding, so its 20dp corner radius equals this 16dp card
    // radius plus the 4dp gap, keeping the two outlines concentric.
    val shape = RoundedCornerShape(16.dp)
    // theme is null when no themed focus applies. That null decides both whether the border itself
    // shows focus and whether themedFocusRow is added to the chain.
    val theme = themedRowFocus()?.copy(fill = null)
    // Without a themed focus, the card's border shows focus.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .focusRing(interactionSource, RoundedCornerShape(20.dp), 2.dp)
            .padding(4.dp)
            .clip(shape)
            .background(if (selected) accent.color.copy(alpha = 0.12f) else PluviaTheme.colors.surfacePanel.copy(alpha = if (compact) 0.4f else 1f))
            .border(
                width = if (focused && theme == null) 2.dp else 1.dp,
                color = when {
                    // Focus outranks selection only without a theme; with one, a focused selected
                    // card keeps its accent border and the themed row styling shows focus.
                    focused && theme == null -> MaterialTheme.colorScheme.onSurface
                    selected -> accent.color
                    else -> PluviaTheme.colors.borderDefault.copy(alpha = 0.3f)
                },
                shape = shape,
            )
            .then(if (theme != null) themedFocusRow(Modifier, theme, focused, shape) else Modifier)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = if (compact) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconTile(icon = accent.icon, color = accent.color)
        // Weight lets the text column take all width left after the icon tile and the 12dp
        // spacing.
        Column(Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = stringResource(profile.title),
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                    color = contentColor(theme, focused, if (compact) PluviaTheme.colors.textMuted else MaterialTheme.colorScheme.onSurface),
                )
                // A card can carry both the suggested tag and the selected check at once.
                if (suggested) OptimizeTag(stringResource(R.string.optimize_badge_suggested), accent.color)
                if (selected) {
                    // The weighted spacer pushes the check icon to the far end of the title row.
                    Spacer(Modifier.weight(1f))
                    // No content description is given; the selected state is already exposed
                    // through the selectable semantics.
                    Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(16.dp), tint = accent.color)
                }
            }
            // In the normal variant, one-line descriptions still reserve two lines so cards keep a
            // matching height; the compact variant may shrink to one line.
            Text(
                text = stringResource(profile.description),
                style = MaterialTheme.typography.bodySmall,
                color = contentColor(theme, focused, PluviaTheme.colors.textMuted),
                maxLines = 2,
                minLines = if (compact) 1 else 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/**
 * The radio group of goal cards, in display order. [showOff] appends the dimmed
 * "off" card. [firstCardModifier] applies to the first card; [cardModifier] is
 * applied to every card by profile.
 */
@Composable
fun OptimizeGoalCards(
    profile: OptimizeProfile?,
    suggested: OptimizeProfile?,
    enabled: Boolean,
    onSelect: (OptimizeProfile) -> Unit,
    modifier: Modifier = Modifier,
    showOff: Boolean = false,
    firstCardModifier: Modifier = Modifier,
    cardModifier: (OptimizeProfile) -> Modifier = { Modifier },
) {
    // selectableGroup lets accessibility services treat the cards as a single radio group.
    Column(modifier.selectableGroup()) {
        // Only index 0, the BALANCED card, gets firstCardModifier, placed before that card's
        // cardModifier; when profile is null, no card is marked selected.
        OPTIMIZE_GOAL_ORDER.forEachIndexed { index, option ->
            OptimizeGoalCard(
                profile = option,
                selected = option == profile,
                suggested = option == suggested,
                enabled = enabled,
                onClick = { onSelect(option) },
                modifier = (if (index == 0) firstCardModifier else Modifier).then(cardModifier(option)),
            )
        }
        // OFF is not in OPTIMIZE_GOAL_ORDER, so it is added here separately: never suggested,
        // always compact, set 8dp apart and never given firstCardModifier.
        if (showOff) {
            OptimizeGoalCard(
                profile = OptimizeProfile.OFF,
                selected = profile == OptimizeProfile.OFF,
                suggested = false,
                enabled = enabled,
                onClick = { onSelect(OptimizeProfile.OFF) },
                compact = true,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .then(cardModifier(OptimizeProfile.OFF)),
            )
        }
    }
}

/** Status label for [status]; shows nothing when there is no status or no label for it. */
@Composable
fun OptimizeStatusLine(status: OptimizeStatus?, line: EntitlementLine? = null, modifier: Modifier = Modifier) {
    if (status == null) return
    // Some statuses have no label for the given line; then nothing is shown.
    val labelRes = OptimizeStatus.pillRes(status, line) ?: return
    OptimizeLabel(
        text = stringResource(labelRes),
        color = optimizeStatusColor(status),
        modifier = modifier,
    )
}

/** Plan line under the goals, member-aware. */
@Composable
fun OptimizePlanLine(entitlement: Entitlement?, current: Boolean = false, modifier: Modifier = Modifier) {
    // Uses the signed-in default; a null line means no plan text and nothing is drawn.
    val line = optimizeEntitlementLine(entitlement, current) ?: return
    OptimizeLabel(
        text = planText(OptimizeStatus.entitlementPill(line)),
        color = PluviaTheme.colors.textMuted,
        modifier = modifier,
    )
}

/**
 * The upsell card, shown only when [line] calls for it.
 * [buttonModifier] is applied to the see-plans button.
 */
@Composable
fun OptimizeUpsell(line: EntitlementLine?, modifier: Modifier = Modifier, buttonModifier: Modifier = Modifier) {
    // showsUpsell receives the line even when it is null, and decides alone whether the card
    // appears.
    if (!OptimizeStatus.showsUpsell(line)) return
    GradientBorderSurface(
        modifier = modifier.fillMaxWidth(),
        accent = PluviaTheme.colors.accentPurple,
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                HeroBadge(icon = Icons.Filled.WorkspacePremium, color = PluviaTheme.colors.accentPurple, size = 44.dp, iconSize = 22.dp)
                Text(
                    text = stringResource(R.string.optimize_upsell_title),
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            BenefitRow(stringResource(R.string.optimize_upsell_benefit_perf), Icons.Filled.Speed, PluviaTheme.colors.accentCyan)
            BenefitRow(stringResource(R.string.optimize_upsell_benefit_device), Icons.AutoMirrored.Filled.Undo, PluviaTheme.colors.accentSuccess)
            // Unlike the two fixed benefits above, this third benefit's text depends on the
            // entitlement line.
            BenefitRow(planText(OptimizeStatus.upsellPlanLine(line)), Icons.Filled.WorkspacePremium, PluviaTheme.colors.accentPurple)
            PremiumDialogButton(
                text = stringResource(R.string.support_see_plans),
                onClick = { Membership.plansRequested.value = true },
                modifier = buttonModifier,
                subtitle = OptimizeStatus.upsellSubtitle(line)?.let { planText(it) },
            )
        }
    }
}
