/*
 * Shows the pending optimize card as a dialog. The host reads the controller's card request and,
 * unless a flag suppresses it, hands it to the dialog. The dialog turns the card's kind into a
 * CardSpec: title, accent, text, result tiles, benefit rows and up to three actions. The layout
 * then draws that spec, with the goal chooser replacing the benefit rows while it is open. Most
 * buttons report straight to OptimizeController.answer with an action string, while the optimize,
 * cap and keep-tuning answers go through the gate first. The busy flag, the chooser state and the
 * chosen goal are remembered per app id and card, so they reset whenever a new card arrives.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.billing.Membership
import app.jalmetra.optimize.Entitlement
import app.jalmetra.optimize.EntitlementLine
import app.jalmetra.optimize.Metrics
import app.jalmetra.optimize.OptimizeCard
import app.jalmetra.optimize.OptimizeCards
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.optimize.OptimizeEvidence
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.optimize.OptimizeStatus
import app.jalmetra.optimize.OptimizeTarget
import app.jalmetra.ui.component.BenefitRow
import app.jalmetra.ui.component.GradientBorderSurface
import app.jalmetra.ui.component.HeroBadge
import app.jalmetra.ui.component.MetricDeltaTile
import app.jalmetra.ui.component.PremiumDialogButton
import app.jalmetra.ui.component.PremiumTextButton
import app.jalmetra.ui.theme.PluviaTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One chip of the card's result comparison (before, then after). */
internal data class CardTile(
    val label: String,
    val before: String?,
    val after: String,
    val accent: Color,
    val delta: String? = null,
)

/** Icon and color that lead a card. */
internal data class OptimizeAccent(
    val icon: ImageVector,
    val color: Color,
)

/** Goal picker shown in place of the benefit rows. */
@Composable
private fun OptimizeChooser(
    selected: OptimizeProfile,
    suggested: OptimizeProfile?,
    onSelect: (OptimizeProfile) -> Unit,
) {
    /**
     * A titled column over the goal cards. The cards are always enabled here, and each pick only
     * reaches onSelect, which in the dialog just updates the chosen goal without answering.
     */
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.optimize_choose_goal),
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        OptimizeGoalCards(
            profile = selected,
            suggested = suggested,
            enabled = true,
            onSelect = onSelect,
        )
    }
}

/** Headline for the first-time card, naming the kind of problem that was caught. */
@Composable
private fun firstCardTitle(cls: String?, gameName: String, dropped: Int? = null): String = when (cls) {
    "gpu" ->
        if (dropped != null) stringResource(R.string.optimize_card_title_gpu_after, gameName, dropped)
        else stringResource(R.string.optimize_card_title_gpu, gameName)
    "thermal_gpu" ->
        if (dropped != null) stringResource(R.string.optimize_card_title_thermal_after, gameName, dropped)
        else stringResource(R.string.optimize_card_title_thermal, gameName)
    "memory" -> stringResource(R.string.optimize_card_title_memory, gameName)
    "present_locked" -> stringResource(R.string.optimize_card_title_present, gameName)
    // Any other or missing class reads as CPU.
    else -> stringResource(R.string.optimize_card_title_cpu, gameName)
}

/** The concrete observation shown under the title, with the evidence behind it. */
@Composable
private fun evidenceText(line: OptimizeEvidence.Line?): String? = when (line) {
    // With no evidence line there is no subtitle, and the layout then leaves that text out.
    null -> null
    is OptimizeEvidence.Line.Drop ->
        stringResource(R.string.optimize_evidence_drop, line.from, line.to)
    is OptimizeEvidence.Line.Stutter ->
        stringResource(R.string.optimize_evidence_stutter, line.pct)
    is OptimizeEvidence.Line.Fps ->
        if (line.dipsTo != null) stringResource(R.string.optimize_evidence_fps_dips, line.fps, line.dipsTo)
        else stringResource(R.string.optimize_evidence_fps, line.fps)
}

/** The body sentence describing what optimizing offers. */
@Composable
private fun offerText(offer: OptimizeEvidence.Offer): String = when (offer) {
    // Heat, Smoother and Stutter are fixed sentences; only Steady carries an fps value and a flag
    // that picks the heat wording.
    OptimizeEvidence.Offer.Heat -> stringResource(R.string.optimize_offer_heat)
    OptimizeEvidence.Offer.Smoother -> stringResource(R.string.optimize_offer_fps)
    OptimizeEvidence.Offer.Stutter -> stringResource(R.string.optimize_offer_stutter)
    is OptimizeEvidence.Offer.Steady ->
        stringResource(
            if (offer.lessHeat) R.string.optimize_offer_steady_heat else R.string.optimize_offer_steady,
            offer.fps,
        )
}

/** The measured gain as one sentence, preferring the metric the outcome names. */
@Composable
private fun measuredText(card: OptimizeCard): String? {
    // Both strings are resolved before the when. An outcome of "fps" or "stutter" returns only its
    // own metric, even when that one is null; for example, outcome "stutter" with stutterDropPct
    // null gives null even if fpsGainPct is 12. Any other outcome prefers fps and falls back to
    // stutter.
    val fps = card.fpsGainPct?.let { stringResource(R.string.optimize_measured_fps, it) }
    val stutter = card.stutterDropPct?.let { stringResource(R.string.optimize_measured_stutter, it) }
    return when (card.outcome) {
        "fps" -> fps
        "stutter" -> stutter
        else -> fps ?: stutter
    }
}

/**
 * A benefit row saying the change can be undone, shared by the first and cap cards.
 */
@Composable
private fun undoBenefit() = CardBenefit(
    stringResource(R.string.optimize_benefit_undo),
    Icons.AutoMirrored.Filled.Undo,
    PluviaTheme.colors.accentSuccess,
)

/**
 * Asks for more play time: the plural form is chosen and formatted with the fixed count 3.
 */
@Composable
private fun playBenefit() = CardBenefit(
    pluralStringResource(R.plurals.optimize_play_minutes, 3, 3),
    Icons.Filled.HourglassTop,
    PluviaTheme.colors.accentCyan,
)

/**
 * Rounds to the nearest whole frame rate, so 59.6 shows as 60.
 */
@Composable
private fun fpsValue(v: Double) = stringResource(R.string.optimize_metric_fps_value, v.roundToInt())

/**
 * Treats the value as a fraction and shows it as a whole percent, so 0.083 shows as 8.
 */
@Composable
private fun shareValue(v: Double) = stringResource(R.string.optimize_metric_percent_value, (v * 100).roundToInt())

/**
 * Rounds a frame time to whole milliseconds, so 16.7 shows as 17.
 */
@Composable
private fun msValue(v: Double) = stringResource(R.string.optimize_metric_ms_value, v.roundToInt())

/**
 * The plural form follows the same count that is printed.
 */
@Composable
private fun minutesValue(m: Int) = pluralStringResource(R.plurals.optimize_metric_minutes, m, m)

/**
 * Minutes until throttling began, or the whole gameplay length when no onset was measured, in
 * whole minutes by integer division and never below 1. For example, an onset at 150 s gives 2, and
 * an onset at 30 s gives 0, which is raised to 1.
 */
private fun Metrics.stableMinutes(): Int =
    ((throttleOnsetSec ?: gameplaySec) / 60).coerceAtLeast(1)

/**
 * Before/after tiles for the measured metrics, at most three. Empty when the card has no metrics.
 */
@Composable
private fun resultTiles(card: OptimizeCard): List<CardTile> {
    // A card without metrics yields no tiles, and the helped card then falls back to the
    // measuredText sentence.
    val after = card.metrics ?: return emptyList()
    // The before side may be missing; each tile then has no before line but still shows its after
    // value.
    val before = card.before
    // Labels are resolved once up front, because stringResource must be called in composition and
    // not inside the lazy lets below.
    val fps = stringResource(R.string.optimize_metric_fps)
    val stutter = stringResource(R.string.optimize_metric_stutter)
    val stable = stringResource(R.string.optimize_metric_stable_for)

    // Each of the three groups adds at most one tile, in the order FPS, stutter or p99, stable
    // time.
    val candidates = buildList {
        // Steady FPS first.
        after.steadyFps?.let {
            // The delta comes from the card's own fpsGainPct, not from comparing the before and
            // after values shown.
            add(
                CardTile(
                    fps,
                    before?.steadyFps?.let { b -> stringResource(R.string.optimize_metric_before, fpsValue(b.toDouble())) },
                    fpsValue(it.toDouble()),
                    PluviaTheme.colors.accentCyan,
                    card.fpsGainPct?.let { p -> stringResource(R.string.optimize_metric_delta_up, p) },
                )
            )
        }
        // Stutter share, or the p99 frame time when there is no share.
        val afterStutter = after.stutterShare
        val afterP99 = after.frameTimeP99Ms
        // The stutter share wins. The p99 frame-time tile is used only when the share is missing,
        // and it carries no delta.
        if (afterStutter != null) {
            add(
                CardTile(
                    stutter,
                    before?.stutterShare?.let { b -> stringResource(R.string.optimize_metric_before, shareValue(b.toDouble())) },
                    shareValue(afterStutter.toDouble()),
                    PluviaTheme.colors.accentPurple,
                    card.stutterDropPct?.let { d -> stringResource(R.string.optimize_metric_delta_down, d) },
                )
            )
        } else if (afterP99 != null) {
            add(
                CardTile(
                    stringResource(R.string.optimize_metric_frame_p99),
                    before?.frameTimeP99Ms?.let { b -> stringResource(R.string.optimize_metric_before, msValue(b.toDouble())) },
                    msValue(afterP99.toDouble()),
                    PluviaTheme.colors.accentPurple,
                )
            )
        }
        // Stable time, when either side measured a throttle onset.
        if (after.throttleOnsetSec != null || before?.throttleOnsetSec != null) {
            // Both sides go through stableMinutes, so a side without an onset shows its full
            // gameplay length. For example, a before onset of 300 s against an after with no onset
            // and 1200 s of play reads 5 minutes before and 20 after.
            add(
                CardTile(
                    stable,
                    before?.let { stringResource(R.string.optimize_metric_before, minutesValue(it.stableMinutes())) },
                    minutesValue(after.stableMinutes()),
                    PluviaTheme.colors.accentSuccess,
                )
            )
        }
    }
    // The list is cut to at most three tiles, which is all the layout row is given.
    return candidates.take(3)
}

/** The gated card answer under way. */
enum class OptimizeBusyAction { CAP, CONTINUE }

/**
 * Answers [card] once its gate let the answer through: [gateKind] "cap" takes the fps cap for
 * [proposal], "continue" keeps tuning the ladder.
 */
internal fun optimizeCardDialogAnswer(
    context: Context,
    request: OptimizeController.CardRequest,
    card: OptimizeCard,
    gateKind: String,
    proposal: OptimizeProfile? = null,
) {
    // gateKind is passed positionally into the controller's action parameter, and proposal is
    // passed as its profile.
    OptimizeController.answer(context, request.appId, card, gateKind, proposal)
}

/** The cap card's yes: the cap for the card's profile, through the sign-in gate. */
internal fun optimizeCardAction15(
    scope: CoroutineScope,
    state: MutableState<OptimizeBusyAction?>,
    gate: OptimizeGate,
    request: OptimizeController.CardRequest,
    context: Context,
    card: OptimizeCard,
) {
    // A press while any gated answer is under way is ignored, so the cap cannot be sent twice.
    if (state.value != null) return
    // The flag is set before launching, so a second press in the same frame already sees it.
    state.value = OptimizeBusyAction.CAP
    scope.launch {
        try {
            // A card without its own profile sends the suggested default profile.
            optimizeCardCapGate(gate, request, card.profile ?: OptimizeCards.SUGGESTED_PROFILE, context, card)
        } finally {
            // Clearing the flag in finally re-enables the button even when the gate call throws or
            // the scope is cancelled.
            state.value = null
        }
    }
}

/** The done card's keep tuning, through the sign-in gate; [busyAction] holds it back while another answer waits. */
internal fun optimizeCardAction23(
    state: MutableState<OptimizeBusyAction?>,
    scope: CoroutineScope,
    busyAction: MutableState<OptimizeBusyAction?>,
    gate: OptimizeGate,
    request: OptimizeController.CardRequest,
    context: Context,
    card: OptimizeCard,
) {
    // The check reads busyAction while the mark goes to state. When both are the same busy state,
    // the cap and keep-tuning answers hold each other back.
    if (busyAction.value != null) return
    state.value = OptimizeBusyAction.CONTINUE
    scope.launch {
        try {
            // Runs in the caller's scope, so leaving the composition cancels the wait.
            optimizeCardContinueGate(gate, request, context, card)
        } finally {
            // The flag is cleared on every exit path, as in the cap action.
            state.value = null
        }
    }
}

/** Shows the pending optimize card unless either flag suppresses it. */
@Composable
fun OptimizeCardHost(suppressLibrary: Boolean, suppressGamePage: Boolean) {
    // Collecting the controller's request recomposes the host on each change, and a null request
    // shows nothing.
    val card = OptimizeController.cardRequest.collectAsState().value ?: return
    // The flow is read before this check, so collection stays active while the card is hidden and
    // the card appears as soon as both flags are false.
    if (suppressLibrary || suppressGamePage) return
    OptimizeCardDialog(card)
}

/**
 * Builds one CardSpec per card kind; "first", "cap" and "done" are the kinds with gated or
 * chooser-driven answers.
 */
@Composable
private fun OptimizeCardDialog(request: OptimizeController.CardRequest) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val gate = rememberOptimizeGate()
    val card = request.card
    // The gated answer under way, which holds back a second press until its gate has decided.
    val busy = remember(request.appId, request.card) { mutableStateOf<OptimizeBusyAction?>(null) }
    // A missing game name becomes an empty string in every title that uses it.
    val gameName = card.gameName ?: ""

    // cardShown runs once per app id and card, not on every recomposition.
    LaunchedEffect(request.appId, request.card) { OptimizeController.cardShown(request) }

    // A finished run that still measured hot opens on the goal chooser with Power suggested.
    val power = card.kind == "done" &&
        card.rungId == null &&
        card.profile != OptimizeProfile.POWER &&
        card.metrics?.let {
            // The cap frame rate goes in as 0 when there is no cap. Missing metrics make the whole
            // expression null, and null == true leaves power false.
            OptimizeTarget.hot(it, null, card.capFps ?: 0)
        } == true
    // Chooser state and goal start over for each new card.
    var chooserOpen by remember(request.appId, request.card) { mutableStateOf(power) }
    // POWER for the power case, the card's own profile on a first card, and otherwise BALANCED;
    // for example, a first card with a null profile starts on BALANCED.
    var goal by remember(request.appId, request.card) {
        mutableStateOf(
            if (power) OptimizeProfile.POWER
            else (if (card.kind == "first") card.profile else null) ?: OptimizeProfile.BALANCED,
        )
    }
    // The suggestion follows the same rule as the starting goal, except that it is null when
    // neither case applies.
    val suggested = if (power) OptimizeProfile.POWER
        else if (card.kind == "first") card.profile else null

    // Every direct answer carries this request's app id and card, so callers only pick the action
    // and an optional profile.
    fun answer(action: String, profile: OptimizeProfile? = null) {
        OptimizeController.answer(context, request.appId, card, action = action, profile = profile)
    }

    // Committing to the chosen goal goes through the gate; declining does not.
    fun optimizeChosen() {
        // Copying goal fixes the profile shown at press time, even if the goal changes before the
        // gate decides.
        val profile = goal
        // The answer is handed to the gate as a block, and whether and when it runs is left to the
        // gate.
        scope.launch { gate.require(request.appId) { answer("optimize", profile) } }
    }

    // Shared actions are built once and reused by several kinds below.
    val ok = stringResource(R.string.ok)
    val notNow = CardAction(stringResource(R.string.optimize_card_not_now)) { answer("not_now") }
    val never = CardAction(stringResource(R.string.optimize_card_never)) { answer("never") }
    // No plan line on the entitlement and no-rule cards.
    val showEntitlement = card.kind != "entitlement" && card.kind != "no_rule"
    // The shared accent for the helped and done cards.
    val doneAccent = OptimizeAccent(Icons.Filled.CheckCircle, PluviaTheme.colors.accentSuccess)

    // Any kind not listed falls to the entitlement layout in the else branch.
    val spec = when (card.kind) {
        "helped" -> {
            val tiles = resultTiles(card)
            // The measured sentence is shown only when there are no tiles, so the same gain never
            // appears twice.
            val measured = if (tiles.isEmpty()) measuredText(card) else null
            // A held cap, a cooler run or a shown gain counts as a visible improvement.
            val improved = card.capFps != null ||
                card.outcome == "cooler" ||
                OptimizeCards.showsGain(card)
            // A held cap names the title before any outcome is considered.
            val title = card.capFps?.let { stringResource(R.string.optimize_after_cap_held, it) }
                ?: when {
                    !improved -> stringResource(R.string.optimize_after_kept_no_visible)
                    card.outcome == "fps" -> stringResource(R.string.optimize_after_helped_fps)
                    card.outcome == "stutter" -> stringResource(R.string.optimize_after_helped_stutter)
                    card.outcome == "cooler" -> stringResource(R.string.optimize_after_helped_cooler)
                    else -> stringResource(R.string.optimize_after_helped_stable)
                }
            // An unimproved run gets the muted tune accent, a no-visible-gain note and the
            // play-longer hint in place of the measured sentence.
            CardSpec(
                title = title,
                accent = if (improved) doneAccent else OptimizeAccent(Icons.Filled.Tune, PluviaTheme.colors.textMuted),
                showEntitlement = showEntitlement,
                benefits = if (improved) {
                    listOfNotNull(
                        measured?.let { CardBenefit(it, Icons.Filled.Speed, PluviaTheme.colors.accentCyan) },
                    )
                } else {
                    listOf(
                        CardBenefit(
                            stringResource(R.string.optimize_after_kept_no_visible_body),
                            Icons.Filled.Tune,
                            PluviaTheme.colors.textMuted,
                        ),
                        playBenefit(),
                    )
                },
                tiles = tiles,
                primary = if (card.nothingNext) {
                    // With nothing left to try, happy is primary and undo is secondary, with no
                    // third action; otherwise the order is keep going, happy, undo.
                    CardAction(stringResource(R.string.optimize_happy)) { answer("happy") }
                } else {
                    CardAction(stringResource(R.string.optimize_keep_going)) { answer("keep_going") }
                },
                secondary = if (card.nothingNext) {
                    CardAction(stringResource(R.string.optimize_undo)) { answer("undo") }
                } else {
                    CardAction(stringResource(R.string.optimize_happy)) { answer("happy") }
                },
                tertiary = if (card.nothingNext) {
                    null
                } else {
                    CardAction(stringResource(R.string.optimize_undo)) { answer("undo") }
                },
            )
        }
        "first" -> CardSpec(
            title = firstCardTitle(card.cls, gameName, OptimizeEvidence.droppedAfterMin(card.cls, card.metrics)),
            accent = optimizeAccentFor(card.cls),
            subtitle = evidenceText(OptimizeEvidence.line(card.cls, card.metrics)),
            body = offerText(OptimizeEvidence.offer(card.cls, card.metrics, card.expectedFps)),
            showEntitlement = showEntitlement,
            benefits = listOf(undoBenefit()),
            // The first press opens the goal chooser; the next one commits to the chosen goal.
            primary = CardAction(stringResource(R.string.option_optimize), stringResource(goal.title)) {
                // chooserOpen only ever goes from false to true here. It starts over only when a
                // new card resets the remembered state.
                if (!chooserOpen) chooserOpen = true else optimizeChosen()
            },
            secondary = notNow,
            tertiary = never,
        )
        "cap" -> {
            // A cap card without capFps falls back to 45 in the title.
            val across = card.capFps ?: 45
            // The accent is borrowed from the thermal GPU class, and there is no tertiary action.
            CardSpec(
                title = stringResource(R.string.optimize_cap_title, gameName, across),
                accent = optimizeAccentFor("thermal_gpu"),
                showEntitlement = showEntitlement,
                benefits = listOf(
                    CardBenefit(
                        stringResource(R.string.optimize_cap_body),
                        Icons.Filled.Thermostat,
                        PluviaTheme.colors.accentWarning,
                    ),
                    undoBenefit(),
                ),
                // The cap card sends the card's own profile and never the chooser's goal.
                primary = CardAction(
                    stringResource(R.string.optimize_cap_yes),
                    onClick = OptimizeCardDialogLambda15(scope, busy, gate, request, context, card),
                ),
                secondary = notNow,
            )
        }
        "done" -> {
            // A hot run explains the heat; otherwise a held cap names its frame rate.
            val fact: CardBenefit? = when {
                // The heat hint takes priority over the held-cap fact when both apply.
                power -> CardBenefit(
                    stringResource(R.string.optimize_hint_heat),
                    Icons.Filled.Thermostat,
                    PluviaTheme.colors.accentWarning,
                )
                card.capFps != null -> CardBenefit(
                    stringResource(R.string.optimize_after_cap_held, card.capFps),
                    Icons.Filled.GraphicEq,
                    PluviaTheme.colors.accentPurple,
                )
                else -> null
            }
            // Tiles appear only when a before measurement exists, so the done card always shows a
            // comparison rather than lone after values.
            CardSpec(
                title = stringResource(R.string.optimize_after_done, gameName),
                accent = doneAccent,
                statusPill = stringResource(R.string.optimize_status_done) to PluviaTheme.colors.accentSuccess,
                showEntitlement = showEntitlement,
                benefits = listOfNotNull(fact),
                tiles = if (card.before != null) resultTiles(card) else emptyList(),
                primary = if (power) {
                    // In the power case the chooser is already open, so one press commits the
                    // chosen goal through the gate.
                    CardAction(stringResource(R.string.option_optimize), stringResource(goal.title)) {
                        optimizeChosen()
                    }
                } else {
                    // Outside the power case, OK is the only direct answer, and keep tuning stays
                    // secondary.
                    CardAction(ok) { answer("ok") }
                },
                secondary = CardAction(
                    stringResource(R.string.optimize_keep_tuning),
                    onClick = OptimizeCardDialogLambda23(busy, scope, busy, gate, request, context, card),
                ),
                tertiary = if (power) CardAction(ok) { answer("ok") } else null,
            )
        }
        "worse" -> CardSpec(
            // A crash says the change was undone.
            title = if (card.outcome == "crash") {
                // A crash title names the game and takes priority over any cap wording.
                stringResource(R.string.optimize_after_crash_undone, gameName)
            } else {
                // Without a crash, a cap names the removed frame rate, and otherwise the generic
                // worse title is used.
                card.capFps?.let { stringResource(R.string.optimize_after_cap_removed, it) }
                    ?: stringResource(R.string.optimize_after_worse)
            },
            accent = OptimizeAccent(Icons.AutoMirrored.Filled.Undo, PluviaTheme.colors.accentWarning),
            showEntitlement = showEntitlement,
            primary = CardAction(ok) { answer("ok") },
        )
        "short" -> CardSpec(
            title = stringResource(R.string.optimize_after_short),
            accent = OptimizeAccent(Icons.Filled.HourglassTop, PluviaTheme.colors.accentCyan),
            benefits = listOf(playBenefit()),
            primary = CardAction(ok) { answer("ok") },
            secondary = CardAction(stringResource(R.string.optimize_undo)) { answer("undo") },
        )
        "no_change" -> {
            // With a cap, name the removed cap instead.
            val notic = card.capFps?.let { stringResource(R.string.optimize_after_cap_removed, it) }
                ?: stringResource(R.string.optimize_after_no_change)
            // When nothing is left to try, stop is the only action; otherwise keep going is
            // primary and stop is secondary.
            CardSpec(
                title = notic,
                accent = OptimizeAccent(Icons.Filled.Tune, PluviaTheme.colors.textMuted),
                showEntitlement = showEntitlement,
                primary = if (card.nothingNext) {
                    CardAction(stringResource(R.string.optimize_stop_here)) { answer("stop") }
                } else {
                    CardAction(stringResource(R.string.optimize_keep_going)) { answer("keep_going") }
                },
                secondary = if (!card.nothingNext) {
                    CardAction(stringResource(R.string.optimize_stop_here)) { answer("stop") }
                } else {
                    null
                },
            )
        }
        "exhausted" -> CardSpec(
            title = stringResource(R.string.optimize_after_exhausted, gameName),
            accent = OptimizeAccent(Icons.Filled.Flag, PluviaTheme.colors.accentCyan),
            showEntitlement = showEntitlement,
            primary = CardAction(stringResource(R.string.optimize_keep_changes)) { answer("keep_changes") },
            tertiary = CardAction(stringResource(R.string.optimize_undo_all)) { answer("undo_all") },
        )
        "no_rule" -> CardSpec(
            title = stringResource(R.string.optimize_after_no_rule, gameName),
            accent = OptimizeAccent(Icons.Filled.HourglassTop, PluviaTheme.colors.textMuted),
            body = stringResource(R.string.optimize_no_rule_ask),
            primary = CardAction(ok) { answer("ok") },
            secondary = CardAction(stringResource(R.string.optimize_tell_us_discord)) {
                // runCatching swallows a failure to open the link, so the answer is still
                // recorded.
                runCatching { uriHandler.openUri("https://discord.gg/example") }
                answer("ok")
            },
            tertiary = CardAction(stringResource(R.string.optimize_email_us)) {
                // Uri.encode escapes the subject, including the game name and app id, before it
                // goes into the query.
                val subject = Uri.encode("Optimize: no safe change for $gameName (${request.appId})")
                // As with the link, a failure to open the mail app is swallowed and the answer
                // still follows.
                runCatching { uriHandler.openUri("mailto:support@mail.example?subject=$subject") }
                answer("ok")
            },
        )
        // Entitlement card, and any kind without a layout of its own.
        else -> {
            // The line is built with signedIn fixed to true.
            val line = optimizeEntitlementLine(request.entitlement, signedIn = true)
            // Only an exhausted line gets the plural title and plan body; any other line uses the
            // entitlement text, or an empty title when there is none.
            val exhausted = line as? EntitlementLine.Exhausted
            CardSpec(
                title = exhausted?.let {
                    pluralStringResource(R.plurals.optimize_upsell_free_used, it.limit, it.limit)
                } ?: optimizeEntitlementText(request.entitlement, signedIn = true).orEmpty(),
                body = exhausted?.let { planText(OptimizeStatus.upsellPlanLine(it)) },
                accent = OptimizeAccent(Icons.Filled.WorkspacePremium, PluviaTheme.colors.accentPurple),
                primary = CardAction(stringResource(R.string.optimize_see_membership)) {
                    // Records the answer first, then sets the flag asking for the membership
                    // plans.
                    answer("membership")
                    Membership.plansRequested.value = true
                },
                secondary = CardAction(stringResource(R.string.close)) { answer("dismissed") },
                premiumBorder = true,
            )
        }
    }

    // The card itself is the focus key, so the primary button is refocused for each new card.
    OptimizeCardLayout(
        spec = spec,
        entitlement = request.entitlement,
        focusKey = request.card,
        onDismiss = { answer("dismissed") },
        chooser = if (chooserOpen) {
            { OptimizeChooser(goal, suggested) { goal = it } }
        } else {
            // With the chooser closed, the benefit rows show instead.
            null
        },
    )
}

@Composable
private fun OptimizeCardLayout(
    spec: CardSpec,
    entitlement: Entitlement?,
    focusKey: Any,
    onDismiss: () -> Unit,
    /** Goal chooser shown in place of the benefit rows. */
    chooser: (@Composable () -> Unit)?,
) {
    // Landscape drops the platform dialog width and caps the surface at 720 dp instead.
    val inLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // A single focus requester, attached to the primary button below.
    val primaryFocus = remember { FocusRequester() }

    // Sections appear in a fixed order: badge, title, optional subtitle, body, pill, plan line,
    // tiles, then the chooser or the benefits.
    val body: @Composable ColumnScope.() -> Unit = {
        HeroBadge(icon = spec.accent.icon, color = spec.accent.color)
        Spacer(Modifier.height(12.dp))
        Text(
            text = spec.title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineSmall.copy(
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            ),
        )
        if (spec.subtitle != null) {
            Text(
                text = spec.subtitle,
                color = PluviaTheme.colors.textMuted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        if (spec.body != null) {
            Text(
                text = spec.body,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        // Optional coloured status chip.
        if (spec.statusPill != null) {
            // The pill is a label and tint pair that is split here.
            val (pillLabel, pillTint) = spec.statusPill
            OptimizeLabel(
                text = pillLabel,
                color = pillTint,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        if (spec.showEntitlement) {
            // The plan line is passed the request's entitlement, which may be null.
            OptimizePlanLine(entitlement = entitlement, modifier = Modifier.padding(top = 4.dp))
        }
        if (spec.tiles.isNotEmpty()) {
            // Each tile has weight 1f, so up to three tiles share the width equally.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (tile in spec.tiles) {
                    MetricDeltaTile(
                        label = tile.label,
                        after = tile.after,
                        color = tile.accent,
                        modifier = Modifier.weight(1f),
                        before = tile.before,
                        delta = tile.delta,
                    )
                }
            }
        }
        if (chooser != null) {
            // The chooser and the benefit rows never show together, and the chooser wins.
            Spacer(Modifier.height(16.dp))
            chooser()
        } else if (spec.benefits.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                for (benefit in spec.benefits) {
                    BenefitRow(title = benefit.text, icon = benefit.icon, iconTint = benefit.tint)
                }
            }
        }
    }

    // The primary action always exists and takes the initial focus; the secondary and tertiary
    // actions are drawn only when present.
    val actionsBody: @Composable ColumnScope.() -> Unit = {
        PremiumDialogButton(
            text = spec.primary.text,
            subtitle = spec.primary.subtitle,
            onClick = spec.primary.onClick,
            modifier = Modifier.focusRequester(primaryFocus),
        )
        spec.secondary?.let { action ->
            Spacer(Modifier.height(8.dp))
            PremiumDialogButton(
                text = action.text,
                subtitle = action.subtitle,
                onClick = action.onClick,
                primary = false,
            )
        }
        spec.tertiary?.let { action ->
            Spacer(Modifier.height(4.dp))
            PremiumTextButton(text = action.text, onClick = action.onClick)
        }
    }

    // Dismissing the dialog reports "dismissed" through onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = !inLandscape,
        ),
    ) {
        // Focus is requested inside the dialog content, so it targets the button in the dialog
        // window, and it runs again for each new focus key.
        LaunchedEffect(focusKey) { requestPrimaryFocus(primaryFocus) }
        val scrollState = rememberScrollState()
        // The scroll-key modifier is attached only while the chooser is closed.
        val bodyModifier = if (chooser == null) Modifier.dialogScrollKeys(scrollState) else Modifier
        // The border takes the accent colour, plus a solid purple at 0.8 alpha on premium cards.
        GradientBorderSurface(
            Modifier.then(if (inLandscape) Modifier.widthIn(max = 720.dp).padding(16.dp) else Modifier.fillMaxWidth())
                .wrapContentHeight(),
            spec.accent.color,
            if (spec.premiumBorder) SolidColor(PluviaTheme.colors.accentPurple.copy(alpha = 0.8f)) else null,
            true,
        ) {
            OptimizeCardLayoutContent(
                landscape = inLandscape,
                contentKeys = bodyModifier,
                contentScroll = scrollState,
                content = body,
                actions = actionsBody,
            )
        }
    }
}
