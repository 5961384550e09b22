/*
 * Composes one support chat row as the item content for a lazy indexed list. It picks the row's
 * item by index, wraps it in a full-width box that reports focus changes, and hands the item to
 * the card for its kind. Each callback a card needs is created once, kept in the composition
 * through rememberedValue, and rebuilt only when a value it captures changes. Layout nodes are
 * emitted straight through the Composer, so every start call must be matched by its end call in
 * the same nesting order. When the composer is skipping and the change bits show neither scope nor
 * index changed, the row is kept as last composed.
 */
package app.jalmetra.ui.screen.support

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import app.jalmetra.api.SupportApi

/**
 * Renders one row of the support chat list: a message entry with its attached
 * cards, the analysing card, the outcome prompt or the run check card.
 * The last row also carries [lastFocus].
 */
class ChatItemContent(
    private val items: List<ChatItem>,
    private val allItems: List<ChatItem>,
    private val lastFocus: FocusRequester,
    private val focusedKeyState: MutableState<String?>,
    private val conversation: SupportApi.Conversation?,
    private val clock: Pair<Int, Int>,
    private val appId: String?,
    private val uploadProgress: Float?,
    private val chat: SupportViewModel.ChatState,
    private val runBusy: Boolean,
    private val viewModel: SupportViewModel,
    private val context: Context,
    private val notifyOffer: () -> Unit,
    private val run: SupportRunFollowUp.State?,
    private val runFocus: FocusRequester,
    private val conversationId: String,
    private val onStartDebugRun: (String?) -> Unit,
    private val upgradeReasonState: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Called by the lazy list with the row scope and index. The changed bits from the caller are
     * widened into dirty, and dirty decides whether the body runs or the previous output is
     * reused.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // When the caller passed no bits for scope, the composer is asked directly: 4 marks the
        // scope as changed and 2 marks it as the same.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // The index uses the next bit pair the same way: 32 marks it as changed and 16 as the
        // same.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Example: if changed arrives as 146, neither query above runs, dirty stays 146, and 146
        // and 147 equals 146. The body is then skipped if the composer is skipping. With changed 0
        // and nothing changed, dirty becomes 18, so the body runs.
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
            }
            // The row is read from items, but the focus check below compares index against
            // allItems.lastIndex. An index outside items throws here.
            val item = items[index]
            composer.startReplaceGroup(1898962118)
            val rowModifier = Modifier.fillMaxWidth()
            composer.startReplaceGroup(-1633490746)
            val itemChanged = composer.changed(item)
            // On first composition rememberedValue returns Composer.Empty, so the focus callback
            // is built then. It is built again only when item differs from the one it was built
            // with.
            var onFocus = composer.rememberedValue()
            if (itemChanged || onFocus === Composer.Empty) {
                onFocus = `SupportChatScreenKt$SupportChat$15$3$1$2$1$1`(item, focusedKeyState)
                composer.updateRememberedValue(onFocus)
            }
            composer.endReplaceGroup()
            // Only the last row is attached to the list's trailing focus requester
            val boxModifier = rowModifier.onFocusChanged(onFocus as (FocusState) -> Unit)
                .then(if (index == allItems.lastIndex) Modifier.focusRequester(lastFocus) else Modifier)
            // A box policy that places children at the top start and does not pass the box's
            // minimum constraints down to them.
            val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            val boxKeyHash = composer.compoundKeyHash
            val boxLocals = composer.currentCompositionLocalMap
            // The modifier is resolved against the current composition before the node exists, so
            // composed modifier elements see this position's locals.
            val boxMaterialized = composer.materializeModifier(boxModifier)
            val boxConstructor = ComposeUiNode.Constructor
            // Emitting a node with no applier fails at once rather than building a tree that
            // cannot be attached.
            if (composer.applier == null) {
                invalidApplier()
            }
            // On first composition a new layout node is created; later passes reuse the node
            // already at this slot.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(boxConstructor)
            } else {
                composer.useNode()
            }
            val boxUpdater = Updater<ComposeUiNode>(composer)
            boxUpdater.set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
            boxUpdater.set(boxLocals, ComposeUiNode.SetResolvedCompositionLocals)
            val setBoxKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The composite key hash is stored in the slot and pushed to the node only on insert
            // or when it differs, so unchanged rows do not reapply it.
            if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
                composer.updateRememberedValue(boxKeyHash)
                composer.apply(boxKeyHash, setBoxKeyHash)
            }
            // The modifier is set after the policy and locals, in the same order every time,
            // matching the order the node receives its properties.
            boxUpdater.set(boxMaterialized, ComposeUiNode.SetModifier)
            // Each branch opens its own replace group, so switching a row from one item kind to
            // another replaces only that branch's slots.
            if (item is ChatItem.Entry) {
                composer.startReplaceGroup(-504795352)
                val columnModifier = Modifier.fillMaxWidth()
                // A top-arranged, start-aligned column stacks the message and its cards vertically
                // inside the box.
                val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                val columnKeyHash = composer.compoundKeyHash
                val columnLocals = composer.currentCompositionLocalMap
                val columnMaterialized = composer.materializeModifier(columnModifier)
                val columnConstructor = ComposeUiNode.Constructor
                if (composer.applier == null) {
                    invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(columnConstructor)
                } else {
                    composer.useNode()
                }
                val columnUpdater = Updater<ComposeUiNode>(composer)
                columnUpdater.set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
                columnUpdater.set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
                val setColumnKeyHash = ComposeUiNode.SetCompositeKeyHash
                if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                    composer.updateRememberedValue(columnKeyHash)
                    composer.apply(columnKeyHash, setColumnKeyHash)
                }
                columnUpdater.set(columnMaterialized, ComposeUiNode.SetModifier)
                val message = item.message
                val downloadingUrl = viewModel.downloadingUrl
                composer.startReplaceGroup(-1633490746)
                // Both dependencies are compared by identity, so the download callback is rebuilt
                // only when a different viewModel or context instance arrives.
                val downloadDepsChanged = composer.changedInstance(viewModel) or composer.changedInstance(context)
                var onDownload = composer.rememberedValue()
                if (downloadDepsChanged || onDownload === Composer.Empty) {
                    onDownload = `SupportChatScreenKt$SupportChat$15$3$1$2$2$1$1$1`(viewModel, context)
                    composer.updateRememberedValue(onDownload)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                val upgradeStateChanged = composer.changed(upgradeReasonState)
                var onUpgrade = composer.rememberedValue()
                if (upgradeStateChanged || onUpgrade === Composer.Empty) {
                    onUpgrade = `SupportChatScreenKt$SupportChat$15$3$1$2$2$1$2$1`(upgradeReasonState)
                    composer.updateRememberedValue(onUpgrade)
                }
                composer.endReplaceGroup()
                // downloadingUrl is read from viewModel on each pass and passed as a plain value,
                // so the message item sees whatever value viewModel holds during this composition.
                MessageItem(message, downloadingUrl, onDownload as (String) -> Unit, onUpgrade as (SupportUpgradeReason) -> Unit, composer, 0)
                val suggestion = item.message.suggestion
                // The group is opened even when suggestion is null. This keeps the slot layout for
                // the following cards the same whether or not the card is shown; the same holds
                // for the files request, patch and component groups.
                composer.startReplaceGroup(1292262842)
                if (suggestion != null) {
                    SuggestionCard(item.message, suggestion, appId, conversationId, onStartDebugRun, composer, 0)
                }
                composer.endReplaceGroup()
                val filesRequest = item.message.filesRequest
                composer.startReplaceGroup(1292279880)
                if (filesRequest != null) {
                    FilesRequestCard(item.message, filesRequest, appId, conversationId, composer, 0)
                }
                composer.endReplaceGroup()
                val patch = item.message.patch
                composer.startReplaceGroup(1292294214)
                if (patch != null) {
                    PatchCard(item.message, patch, appId, conversationId, onStartDebugRun, composer, 0)
                }
                composer.endReplaceGroup()
                val component = item.message.component
                composer.startReplaceGroup(1292310614)
                if (component != null) {
                    ComponentCard(item.message, component, appId, conversationId, onStartDebugRun, composer, 0)
                }
                composer.endReplaceGroup()
                // Closes the column node. The box node stays open until after the branch chain.
                composer.endNode()
                composer.endReplaceGroup()
            } else if (item is ChatItem.Analysing) {
                composer.startReplaceGroup(-504711977)
                val first = item.first
                val progress = conversation?.progress
                // The action is enabled only with an app id, no upload in progress, no send
                // pending and no run busy. For example, appId set with uploadProgress 0.5 gives
                // false.
                val actionEnabled = appId != null && uploadProgress == null && !chat.sending && !runBusy
                composer.startReplaceGroup(-1633490746)
                val actionDepsChanged = composer.changedInstance(viewModel) or composer.changedInstance(context)
                var onAction = composer.rememberedValue()
                if (actionDepsChanged || onAction === Composer.Empty) {
                    onAction = `SupportChatScreenKt$SupportChat$15$3$1$2$2$2$1`(viewModel, context)
                    composer.updateRememberedValue(onAction)
                }
                composer.endReplaceGroup()
                // conversation may be null, in which case the card receives a null progress.
                AnalysingCard(first, progress, clock, actionEnabled, onAction as () -> Unit, notifyOffer, composer, 0)
                composer.endReplaceGroup()
            } else if (item == ChatItem.OutcomePrompt) {
                composer.startReplaceGroup(-504695826)
                // Only outcomeBusy is read from chat here, and the outcome callback depends on
                // viewModel alone.
                val outcomeBusy = chat.outcomeBusy
                composer.startReplaceGroup(5004770)
                val viewModelChanged = composer.changedInstance(viewModel)
                var onOutcome = composer.rememberedValue()
                if (viewModelChanged || onOutcome === Composer.Empty) {
                    onOutcome = `SupportChatScreenKt$SupportChat$15$3$1$2$2$3$1`(viewModel)
                    composer.updateRememberedValue(onOutcome)
                }
                composer.endReplaceGroup()
                OutcomePromptCard(outcomeBusy, onOutcome as (SupportOutcome) -> Unit, composer, 0)
                composer.endReplaceGroup()
            } else {
                // Any item that is none of the four handled kinds throws after opening and closing
                // an empty group.
                if (item != ChatItem.RunCheck) {
                    composer.startReplaceGroup(-504794422)
                    composer.endReplaceGroup()
                    throw NoWhenBranchMatchedException()
                }
                // This group wraps the null check, so a RunCheck row with no run state leaves the
                // box empty while keeping the group structure the same.
                composer.startReplaceGroup(1534597110)
                val state = run
                if (state != null) {
                    val requester = runFocus
                    composer.startReplaceGroup(-1224400529)
                    // conversation is compared with changed, which uses equality; context,
                    // viewModel and chat use changedInstance, which uses identity. The step
                    // callback is rebuilt when any one of them differs.
                    val stepDepsChanged = composer.changedInstance(context) or composer.changedInstance(viewModel) or
                        composer.changed(conversation) or composer.changedInstance(chat)
                    var onStepStatus = composer.rememberedValue()
                    if (stepDepsChanged || onStepStatus === Composer.Empty) {
                        onStepStatus = `SupportChatScreenKt$SupportChat$15$3$1$2$2$4$1`(context, viewModel, conversation, chat)
                        composer.updateRememberedValue(onStepStatus)
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(5004770)
                    // The three context callbacks each sit in their own group and are rebuilt only
                    // when a different context instance arrives.
                    val contextChangedA = composer.changedInstance(context)
                    var onContextActionA = composer.rememberedValue()
                    if (contextChangedA || onContextActionA === Composer.Empty) {
                        onContextActionA = `SupportChatScreenKt$SupportChat$15$3$1$2$2$5$1`(context)
                        composer.updateRememberedValue(onContextActionA)
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(5004770)
                    val contextChangedB = composer.changedInstance(context)
                    var onContextActionB = composer.rememberedValue()
                    if (contextChangedB || onContextActionB === Composer.Empty) {
                        onContextActionB = `SupportChatScreenKt$SupportChat$15$3$1$2$2$6$1`(context)
                        composer.updateRememberedValue(onContextActionB)
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(5004770)
                    val contextChangedC = composer.changedInstance(context)
                    var onContextActionC = composer.rememberedValue()
                    if (contextChangedC || onContextActionC === Composer.Empty) {
                        onContextActionC = `SupportChatScreenKt$SupportChat$15$3$1$2$2$7$1`(context)
                        composer.updateRememberedValue(onContextActionC)
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(5004770)
                    // This callback captures only conversationId, so a new id string rebuilds it
                    // even when the rest of the row is unchanged.
                    val conversationIdChanged = composer.changed(conversationId)
                    var onConversationAction = composer.rememberedValue()
                    if (conversationIdChanged || onConversationAction === Composer.Empty) {
                        onConversationAction = `SupportChatScreenKt$SupportChat$15$3$1$2$2$8$1`(conversationId)
                        composer.updateRememberedValue(onConversationAction)
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-1224400529)
                    // The start callback captures run rather than the local state. Both refer to
                    // the same value in this pass, and any change to appId, run, conversationId or
                    // onStartDebugRun rebuilds it.
                    val startDepsChanged = composer.changed(appId) or composer.changed(run) or
                        composer.changed(conversationId) or composer.changed(onStartDebugRun)
                    var onStartRun = composer.rememberedValue()
                    if (startDepsChanged || onStartRun === Composer.Empty) {
                        onStartRun = `SupportChatScreenKt$SupportChat$15$3$1$2$2$9$1`(appId, run, conversationId, onStartDebugRun)
                        composer.updateRememberedValue(onStartRun)
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(5004770)
                    // The upgrade callback shares upgradeReasonState with the message branch's
                    // upgrade callback, so both write to the same state holder.
                    val upgradeChanged = composer.changed(upgradeReasonState)
                    var onRunUpgrade = composer.rememberedValue()
                    if (upgradeChanged || onRunUpgrade === Composer.Empty) {
                        onRunUpgrade = `SupportChatScreenKt$SupportChat$15$3$1$2$2$10$1`(upgradeReasonState)
                        composer.updateRememberedValue(onRunUpgrade)
                    }
                    composer.endReplaceGroup()
                    // runFocus is passed straight through and is never remembered here, so the
                    // card always receives the current requester.
                    RunCheckCard(
                        state,
                        requester,
                        onStepStatus as (StepStatus) -> Unit,
                        onContextActionA as () -> Unit,
                        onContextActionB as () -> Unit,
                        onContextActionC as () -> Unit,
                        onConversationAction as () -> Unit,
                        onStartRun as () -> Unit,
                        onRunUpgrade as (SupportUpgradeReason) -> Unit,
                        composer,
                        48
                    )
                }
                // Closes the RunCheck group whether or not a card was drawn, so it pairs with the
                // start above.
                composer.endReplaceGroup()
            }
            // Closes the box node opened before the branch chain, then the row's outer replace
            // group.
            composer.endNode()
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipping, the composer jumps past this row's group and keeps its existing nodes
            // and remembered callbacks.
            composer.skipToGroupEnd()
        }
    }
}
