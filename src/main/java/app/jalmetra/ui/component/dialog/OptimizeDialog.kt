/*
 * Builds the Optimize dialog for one game and the composable helpers it relies on: loading the
 * game's local optimize state, gating actions behind a sign-in prompt, and turning statuses and
 * entitlements into text and colors. Each new value of OptimizeController.revision restarts the
 * produceState blocks, so the state and the suggestion are re-read and the status, entitlement
 * line, hint and preselected goal are recomputed. Taps on goals, Continue and Restore go through
 * an OptimizeActions object built with the gate from rememberOptimizeGate, which also shows
 * AccountSignInDialog while an action is pending. The dialog body is split into header, goals,
 * details and footer slots, which optimizeDialogContent arranges by orientation. Keyboard and
 * D-pad focus is wired by hand with one FocusRequester per goal card and per action button.
 */
package app.jalmetra.ui.component.dialog

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.optimize.Entitlement
import app.jalmetra.optimize.EntitlementLine
import app.jalmetra.optimize.OptimizeChange
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.optimize.OptimizeLadders
import app.jalmetra.optimize.OptimizeLocalState
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.optimize.OptimizeStatus
import app.jalmetra.optimize.limitOrDefault
import app.jalmetra.optimize.optimizeSuggestion
import app.jalmetra.optimize.readOptimizeState
import app.jalmetra.ui.component.GradientBorderSurface
import app.jalmetra.ui.component.HeroBadge
import app.jalmetra.ui.component.PremiumDialogButton
import app.jalmetra.ui.component.PremiumTextButton
import app.jalmetra.ui.theme.PluviaTheme

// The Optimize picker for one game: shows its status and plan, lets the
// player pick a goal, and offers Continue, Restore and Close.
@Composable
fun OptimizeDialog(
    appId: String,
    onDismiss: () -> Unit,
    gameName: String? = null,
) {
    // st is null until the first background read finishes; rememberOptimizeState replaces a null
    // read with a default OptimizeLocalState, so null here only means "still loading", and every
    // value below treats it that way.
    val st = rememberOptimizeState(appId)
    val act = rememberOptimizeActions(appId)
    // While loading, OFF stands in as the active goal so the cards still have a selection.
    val active = st?.activeProfile ?: OptimizeProfile.OFF

    val controller = OptimizeController
    // The status is null while loading; otherwise it is derived from the local state together with
    // the controller's accountChangedAt.
    val optimizeStatus = if (st != null) OptimizeStatus.of(st, controller.accountChangedAt) else null
    // Zero while loading, which also hides the kept-count line, since that line needs a count
    // above zero.
    val locallyCapped = if (st != null) OptimizeStatus.keptCount(st) else 0
    val ladder = st?.active
    val trialUsed = optimizeStatus == OptimizeStatus.TrialUsed
    val optimizeEnt = controller.shownEntitlement(st)
    // trialUsed is passed as the second argument, so a TrialUsed status produces the exhausted
    // form of the entitlement line.
    val line = optimizeEntitlementLine(optimizeEnt, trialUsed)
    val context = LocalContext.current
    // This revision is also a key of the suggestion's produceState below, so a new revision
    // re-runs that read.
    val revision by controller.revision.collectAsState()
    // Re-read the suggestion whenever the controller publishes a new revision.
    val suggestion by produceState<OptimizeController.Suggestion?>(
        null,
        appId,
        revision,
    ) {
        // Until this read returns, suggestion stays null, which hides the heat hint and gives
        // suggestedProfile a null profile and hot = false.
        value = optimizeSuggestion(context, appId)
    }
    // The hint needs all four conditions: loaded, status Done, an active goal other than POWER,
    // and a hot suggestion. For example, Done with POWER active shows no hint even when the
    // suggestion is hot.
    val hint = if (
        st != null && optimizeStatus == OptimizeStatus.Done &&
        active != OptimizeProfile.POWER &&
        suggestion?.hot == true
    ) stringResource(R.string.optimize_hint_heat) else null
    // Null while loading, so no card is marked as suggested before the state is read.
    val preselect = st?.let { OptimizeStatus.suggestedProfile(it, suggestion?.profile, suggestion?.hot == true) }
    // These two flags decide which footer buttons exist, and therefore where focus can go when
    // moving right from a goal card.
    val showRestore = OptimizeLadders.hasRestorable(ladder)
    val canContinue = OptimizeLadders.canContinue(optimizeStatus)

    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Attached to the first goal card; the goal list's focusRestorer falls back to it, and the
    // initial-focus effect receives it.
    val root = remember { FocusRequester() }
    // Landscape uses two independent scroll states, one per pane.
    val headerScroll = rememberScrollState()
    val bodyScroll = rememberScrollState()
    // Map.getValue throws for a missing key, so active and lastGoal must be one of these profiles:
    // a goal in OPTIMIZE_GOAL_ORDER or OFF.
    val goalFocus = remember {
        (OPTIMIZE_GOAL_ORDER + OptimizeProfile.OFF).associateWith { FocusRequester() }
    }
    // Null until a card gains focus; until then lastGoalFocus falls back to the active goal's
    // card.
    var lastGoal by remember { mutableStateOf<OptimizeProfile?>(null) }
    val continueFocus = remember { FocusRequester() }
    val restoreFocus = remember { FocusRequester() }
    val cancelRestore = remember { FocusRequester() }
    val doneFocus = remember { FocusRequester() }
    // askedRestore can stay true after the restorable ladder disappears; ANDing it with
    // showRestore hides the confirmation row in that case.
    var askedRestore by remember { mutableStateOf(false) }
    val restoreConfirming = askedRestore && showRestore
    // Kept as a MutableState object rather than a delegated var so the whole holder can be handed
    // to optimizeDialogRequestFocusNext.
    val focusAfterConfirmation = remember { mutableStateOf<FocusRequester?>(null) }
    val lastGoalFocus = goalFocus.getValue(lastGoal ?: active)
    // The action that moving right from a goal card lands on.
    val firstAction = when {
        canContinue -> continueFocus
        restoreConfirming -> cancelRestore
        showRestore -> restoreFocus
        else -> doneFocus
    }
    // Action buttons send left focus back to the last focused goal.
    val actionFocusRight = { request: FocusRequester ->
        Modifier
            .focusRequester(request)
            .focusProperties { left = lastGoalFocus }
    }

    // With usePlatformDefaultWidth off, the surface's own modifiers set the width: at most 760dp
    // in landscape, full width minus 16dp side padding in portrait.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        val loaded = st != null
        // Keyed on loaded, so the effect runs once with false on first composition and again when
        // the state arrives; the helper gets the flag to tell these runs apart.
        LaunchedEffect(loaded) {
            // Once the state has loaded, start on the active goal's card.
            optimizeDialogInitialFocus(loaded, st, root, goalFocus)
        }
        // Relaunches only when a different requester is stored; storing the same requester again
        // leaves the state value unchanged and starts nothing.
        LaunchedEffect(focusAfterConfirmation.value) {
            optimizeDialogRequestFocusNext(focusAfterConfirmation)
        }
        val header: @Composable ColumnScope.() -> Unit = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HeroBadge(
                    icon = Icons.Filled.Speed,
                    color = PluviaTheme.colors.accentCyan,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A null or blank game name falls back to the Optimize label, and the subtitle
                    // below is then skipped so the label is not shown twice.
                    Text(
                        text = gameName?.takeIf { it.isNotBlank() }
                            ?: stringResource(R.string.option_optimize),
                        style = MaterialTheme.typography.headlineSmall.copy(
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.5.sp,
                        ),
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (!gameName.isNullOrBlank()) {
                        Text(
                            text = stringResource(R.string.option_optimize),
                            style = MaterialTheme.typography.labelLarge,
                            color = PluviaTheme.colors.textMuted,
                        )
                    }
                    OptimizeStatusLine(optimizeStatus, line)
                    OptimizePlanLine(optimizeEnt, trialUsed)
                }
            }
            val statusText = st
                ?.takeIf { optimizeStatus != null && OptimizeStatus.showsSentence(optimizeStatus) }
                ?.let { optimizeStatusText(it) }
            val capText = st?.let { OptimizeStatus.heldCapFps(it) }
                ?.let { stringResource(R.string.optimize_status_cap_held, it) }
            val keptText = if (locallyCapped > 0 && optimizeStatus !is OptimizeStatus.Trying) {
                // The count selects the plural form and is also the format argument; for example,
                // 2 kept caps use the plural form for 2 and insert "2".
                pluralStringResource(R.plurals.optimize_status_kept, locallyCapped, locallyCapped)
            } else {
                // No kept line while nothing is capped locally or while a change is still being
                // tried. Non-null lines are shown in order: status sentence, held cap, kept count.
                // The first gets 12dp top padding and the rest 6dp.
                null
            }
            listOfNotNull(statusText, capText, keptText).forEachIndexed { index, text ->
                Text(
                    text = text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(top = if (index == 0) 12.dp else 6.dp),
                )
            }
        }
        // Cards are disabled while loading and while an action is busy; each selection passes the
        // current active goal and status to act.tap.
        val goals: @Composable ColumnScope.() -> Unit = {
            Text(
                text = stringResource(R.string.optimize_choose_goal),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
            )
            OptimizeGoalCards(
                profile = active,
                suggested = preselect,
                enabled = st != null && !act.busy,
                onSelect = { act.tap(active, it, optimizeStatus) },
                modifier = Modifier.focusRestorer { root },
                showOff = true,
                firstCardModifier = Modifier.focusRequester(root),
                cardModifier = { goal ->
                    Modifier
                        .focusRequester(goalFocus.getValue(goal))
                        // Remember the goal the player was last on.
                        .onFocusChanged { state ->
                            if (state.hasFocus) lastGoal = goal
                        }
                        .focusProperties {
                            // firstAction is recomputed on every composition, so right moves to
                            // whichever of Continue, Cancel, Restore or Close is currently the
                            // first action.
                            right = firstAction
                        }
                },
            )
        }
        // The heat hint comes first, then the upsell, which appears only when showsUpsell accepts
        // the current entitlement line.
        val details: @Composable ColumnScope.() -> Unit = {
            hint?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
            }
            if (OptimizeStatus.showsUpsell(line)) OptimizeUpsell(
                line,
                Modifier.padding(top = 6.dp),
            )
        }
        // Top to bottom: Continue, the confirmation label, either the restore confirmation or the
        // Restore button, then Close, which is always present.
        val footer: @Composable ColumnScope.() -> Unit = {
            if (canContinue) {
                // Disabled while an action is busy, like every control that starts work; Close
                // stays enabled.
                PremiumDialogButton(
                    text = stringResource(R.string.optimize_continue),
                    onClick = { act.continueLadder() },
                    enabled = !act.busy,
                    modifier = actionFocusRight(continueFocus),
                )
                Spacer(Modifier.height(8.dp))
            }
            act.confirmation?.let {
                // act.confirmation holds a string resource id, shown in the success color above
                // the restore controls.
                OptimizeLabel(
                    text = stringResource(it),
                    color = PluviaTheme.colors.accentSuccess,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    textAlign = TextAlign.Center,
                )
            }
            if (restoreConfirming) {
                // The confirmation replaces the Restore button instead of opening a separate
                // dialog, so focus has to be moved by hand when the button disappears.
                Text(
                    stringResource(R.string.optimize_restore_confirm),
                    style = MaterialTheme.typography.titleSmall.copy(
                        fontWeight = FontWeight.SemiBold,
                    ),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    stringResource(R.string.optimize_restore_original_body),
                    style = MaterialTheme.typography.bodySmall,
                    color = PluviaTheme.colors.textMuted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Cancel gets actionFocusRight, so its left goes back to the last goal; Yes has
                // its own left target, defined below.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Cancelling returns focus to the Restore button.
                    PremiumTextButton(
                        text = stringResource(R.string.cancel),
                        onClick = {
                            askedRestore = false
                            focusAfterConfirmation.value = restoreFocus
                        },
                        modifier = Modifier
                            .weight(1f)
                            .then(actionFocusRight(cancelRestore)),
                    )
                    // Confirming restores and moves focus back to the last goal.
                    PremiumTextButton(
                        text = stringResource(R.string.yes),
                        onClick = {
                            askedRestore = false
                            focusAfterConfirmation.value = lastGoalFocus
                            act.restore()
                        },
                        enabled = !act.busy,
                        color = PluviaTheme.colors.accentDanger,
                        modifier = Modifier
                            .weight(1f)
                            .focusProperties {
                                // Left from Yes moves to Cancel in the same row, not to a goal
                                // card.
                                left = cancelRestore
                            },
                    )
                }
                Spacer(Modifier.height(4.dp))
            } else if (showRestore) {
                // Opening the confirmation removes this button, so focus is handed to the
                // confirmation's Cancel through focusAfterConfirmation.
                PremiumTextButton(
                    text = stringResource(R.string.optimize_restore_original),
                    onClick = {
                        askedRestore = true
                        focusAfterConfirmation.value = cancelRestore
                    },
                    enabled = !act.busy,
                    color = PluviaTheme.colors.accentDanger,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(actionFocusRight(restoreFocus)),
                )
                Text(
                    stringResource(R.string.optimize_restore_original_body),
                    style = MaterialTheme.typography.bodySmall,
                    color = PluviaTheme.colors.textMuted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(4.dp))
            }
            PremiumTextButton(
                text = stringResource(R.string.close),
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(actionFocusRight(doneFocus)),
            )
        }
        // Landscape caps the width at 760dp with even padding; portrait fills the width with extra
        // vertical padding. Both then wrap their content's height.
        GradientBorderSurface(
            modifier = (if (landscape) {
                Modifier.widthIn(max = 760.dp).padding(16.dp)
            } else {
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 32.dp)
            })
                .wrapContentHeight(),
            accent = PluviaTheme.colors.accentCyan,
            menuStyled = true,
        ) {
            // Side by side in landscape, each side scrolling on its own; stacked otherwise, the text
            // scrolling while the actions stay below it.
            optimizeDialogContent(landscape, headerScroll, bodyScroll, header, goals, details, footer)
        }
    }
}

/**
 * Returns null until the first read completes. It re-reads whenever appId or the controller's
 * revision changes, and a null read becomes a default OptimizeLocalState.
 */
@Composable
fun rememberOptimizeState(appId: String): OptimizeLocalState? {
    val context = LocalContext.current
    // The collected revision value serves only as a produceState key, forcing a new read on every
    // published change.
    val state = OptimizeController.revision.collectAsState().value
    val local by produceState<OptimizeLocalState?>(null, appId, state) {
        value = readOptimizeState(context, appId) ?: OptimizeLocalState()
    }
    return local
}

/**
 * The gate is remembered once per composition. While gate.pending holds an action, the sign-in
 * dialog is visible. Dismissing reads the action, clears pending and then runs it, so an action
 * that sets a new pending value keeps it; cancelling drops the action without running it.
 */
@Composable
fun rememberOptimizeGate(): OptimizeGate {
    val gate = remember { OptimizeGate() }
    // Read on each recomposition from the controller's last entitlement; limitOrDefault supplies
    // the count for the trial-offer plural.
    val trialLimit = OptimizeController.lastEntitlement.limitOrDefault()
    AccountSignInDialog(
        visible = gate.pending != null,
        onDismiss = {
            val action = gate.pending
            gate.pending = null
            action?.invoke()
        },
        onCancel = { gate.pending = null },
        message = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                HeroBadge(Icons.Filled.Speed, PluviaTheme.colors.accentCyan)
                OptimizeLabel(
                    pluralStringResource(
                        R.plurals.optimize_trial_offer,
                        trialLimit,
                        trialLimit,
                    ),
                    PluviaTheme.colors.textMuted,
                    Modifier.weight(1f),
                )
            }
        },
        title = { Text(stringResource(R.string.option_optimize)) },
    )
    return gate
}

/**
 * A new OptimizeActions is created only when appId or the gate changes; the context and coroutine
 * scope captured at creation are not keys.
 */
@Composable
fun rememberOptimizeActions(appId: String): OptimizeActions {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gate = rememberOptimizeGate()
    // The gate comes from rememberOptimizeGate, so calling this function also places the sign-in
    // dialog in the caller's composition.
    return remember(appId, gate) { OptimizeActions(context, scope, gate, appId) }
}

/**
 * Maps every status to a sentence or null; Off and TrialUsed produce no sentence. OptimizeDialog
 * calls this only when showsSentence accepts the status.
 */
@Composable
fun optimizeStatusText(state: OptimizeLocalState): String? {
    val status = OptimizeStatus.of(state, OptimizeController.accountChangedAt)
    return when (status) {
        OptimizeStatus.Off -> null
        OptimizeStatus.Never -> stringResource(R.string.optimize_card_never)
        OptimizeStatus.NotStarted -> stringResource(R.string.optimize_status_not_started)
        // A fixed count of 3 is passed as both the plural quantity and the format argument.
        OptimizeStatus.Measuring -> pluralStringResource(R.plurals.optimize_status_measuring_play, 3, 3)
        OptimizeStatus.TuningNext -> stringResource(R.string.optimize_status_tuning_next)
        OptimizeStatus.RetryNext -> stringResource(R.string.optimize_status_retry_next)
        is OptimizeStatus.Trying -> stringResource(
            when (status.change) {
                null -> R.string.optimize_status_trying_plain
                OptimizeChange.SETTINGS -> R.string.optimize_status_trying_settings
                OptimizeChange.CORES -> R.string.optimize_status_trying_cores
                OptimizeChange.COMPONENTS -> R.string.optimize_status_trying_components
                OptimizeChange.FPS_HOLD -> R.string.optimize_status_trying_cap
            },
        )
        OptimizeStatus.Paused -> stringResource(R.string.optimize_status_paused)
        OptimizeStatus.Done -> stringResource(R.string.optimize_status_done)
        OptimizeStatus.Exhausted -> stringResource(R.string.optimize_status_exhausted)
        OptimizeStatus.Waiting -> stringResource(R.string.optimize_status_waiting)
        OptimizeStatus.TrialUsed -> null
    }
}

/**
 * Unlike OptimizeDialog, which relies on the line function's defaults, this passes signedIn, which
 * defaults to the current PrefManager value read at call time. compact chooses the short pill text
 * where one exists.
 */
@Composable
fun optimizeEntitlementText(
    entitlement: Entitlement?,
    exhausted: Boolean = false,
    compact: Boolean = false,
    signedIn: Boolean = PrefManager.jalmeTraSignedIn.value,
): String? {
    val line = optimizeEntitlementLine(entitlement, exhausted, signedIn)
    return when (line) {
        null -> null
        EntitlementLine.Unlimited -> stringResource(R.string.optimize_included)
        is EntitlementLine.Offer -> pluralStringResource(
            R.plurals.optimize_trial_offer,
            line.limit,
            line.limit,
        )
        is EntitlementLine.Exhausted -> if (compact) {
            planText(OptimizeStatus.entitlementPill(line))
        } else {
            pluralStringResource(
                R.plurals.optimize_trial_used,
                line.limit,
                line.limit,
                planText(OptimizeStatus.upsellPlanLine(line)),
            )
        }
        is EntitlementLine.Monthly -> planText(
            (if (compact) null else OptimizeStatus.upsellSubtitle(line))
                ?: OptimizeStatus.entitlementPill(line),
        )
        is EntitlementLine.Trial -> planText(OptimizeStatus.entitlementPill(line))
    }
}

@Composable
fun optimizeStatusColor(status: OptimizeStatus): Color = when (status) {
    OptimizeStatus.Paused -> PluviaTheme.colors.accentWarning
    OptimizeStatus.Done -> PluviaTheme.colors.accentSuccess
    OptimizeStatus.Exhausted -> PluviaTheme.colors.accentPurple
    OptimizeStatus.Waiting,
    OptimizeStatus.Never,
    OptimizeStatus.TrialUsed,
    OptimizeStatus.Off -> PluviaTheme.colors.textMuted
    else -> PluviaTheme.colors.accentCyan
}
