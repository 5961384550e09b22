package app.jalmetra.ui.screen.support

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import app.jalmetra.R
import app.jalmetra.api.SupportApi
import app.jalmetra.api.SupportSuggestion
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.utils.ContainerUtils
import com.caltania.container.ContainerManager
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import kotlinx.coroutines.launch

/**
 * The support chat at [app.jalmetra.ui.screen.PluviaScreen.Support], on the conversation that
 * [SupportSession] opens, with its view model from the app's graph.
 */
@Composable
fun SupportChatScreen(entry: NavBackStackEntry, onBack: () -> Unit, onStartDebugRun: (String) -> Unit) {
    val activity = LocalContext.current.findActivity() as ComponentActivity
    val viewModel: SupportViewModel = viewModel(
        viewModelStoreOwner = entry,
        factory = HiltViewModelFactory.createInternal(activity, entry, entry.arguments, activity.defaultViewModelProviderFactory),
    )
    val conversationId = remember { SupportSession.open() } ?: return
    SupportChat(viewModel, conversationId, onBack, onStartDebugRun)
}

/**
 * The conversation [conversationId]: support's messages with their cards, what waits on support or
 * on the person, the answer field, and the fix request. Read again and again while it is shown.
 */
@Composable
fun SupportChat(viewModel: SupportViewModel, conversationId: String, onBack: () -> Unit, onStartDebugRun: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val chat = viewModel.chat
    val run = SupportRunFollowUp.state.value?.takeIf { it.conversationId == conversationId }
    val items = ChatItem.of(chat, run)
    val listState = rememberLazyListState()
    val focusedKey = remember { mutableStateOf<String?>(null) }
    val upgradeReason = remember { mutableStateOf<String?>(null) }
    val fixRequestOpen = remember { mutableStateOf(false) }
    val fixRequestBusy = remember { mutableStateOf(false) }
    val fixRequestError = remember { mutableStateOf<String?>(null) }
    val runFocus = remember { FocusRequester() }
    val startRun: (String?) -> Unit = { appId -> appId?.let(onStartDebugRun) }

    LaunchedEffect(conversationId) { pollSupportChat(conversationId, viewModel) }
    LaunchedEffect(viewModel) { SupportRunFollowUp.posted.collect(PostedIngestCollector(viewModel)) }
    LaunchedEffect(items.size) { if (items.isNotEmpty()) listState.animateScrollToItem(items.lastIndex) }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RingIconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.close))
            }
            Text(stringResource(R.string.support_chat_title), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            if (chat.appId != null) {
                RingButton(onClick = { fixRequestError.value = null; fixRequestOpen.value = true }, colors = supportButtonColors()) {
                    ChipButtonIcon(fixRequestBusy.value, Icons.Filled.Build)
                    Text(stringResource(R.string.support_fix_request_title), modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
        if (!chat.loaded) Text(stringResource(R.string.support_chat_loading))
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().onPreviewKeyEvent(SupportChatKeyHandler(listState, scope, focusedKey)),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            itemsIndexed(items, key = { _, item -> item.key }) { _, item ->
                Column(modifier = Modifier.fillMaxWidth().onFocusChanged(ChatItemFocusHandler(item, focusedKey))) {
                    when (item) {
                        is ChatItem.Entry -> {
                            MessageItem(item.message, viewModel.downloadingUrl, AttachmentDownloadHandler(viewModel, context))
                            item.message.suggestion?.let { SuggestionCard(it, chat.appId, conversationId, startRun) }
                            item.message.filesRequest?.let { FilesRequestCard(it, chat.appId, conversationId) }
                            item.message.patch?.let { OfferCard(it) }
                            item.message.component?.let { OfferCard(it) }
                        }
                        is ChatItem.Analysing -> AnalysingCard(
                            item.first, chat.conversation?.progress,
                            chat.appId != null && !chat.sending, SendLogsAction(viewModel, context),
                        )
                        ChatItem.OutcomePrompt -> OutcomePromptCard(chat.outcomeBusy, SetOutcomeAction(viewModel))
                        ChatItem.RunCheck -> if (run != null) RunCheckCard(
                            run, runFocus,
                            AnswerFollowUpAction(context, viewModel, chat.conversation, chat),
                            RetryAction(context), RetryAnswerAction(context), SendOfferedAction(context),
                            DismissAction(conversationId),
                            StartDebugRunAction(chat.appId, run, conversationId, onStartDebugRun),
                            UpgradeReasonSetter(upgradeReason),
                        )
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NoExtractOutlinedTextField(
                value = viewModel.draft,
                onValueChange = viewModel::updateDraft,
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.support_chat_hint)) },
            )
            FocusableButton(stringResource(R.string.support_chat_send), viewModel::send, enabled = !chat.sending && viewModel.draft.isNotBlank())
        }
    }

    if (fixRequestOpen.value) {
        val quotaFallback = stringResource(R.string.support_fix_quota)
        val failedText = stringResource(R.string.support_fix_failed)
        SupportFixRequestDialog(
            fixes = chat.fixes,
            loading = fixRequestBusy.value,
            error = fixRequestError.value,
            onRun = {
                val appId = chat.appId ?: return@SupportFixRequestDialog
                fixRequestBusy.value = true
                scope.launch {
                    runFixRequest(
                        conversationId, viewModel, appId, onStartDebugRun, quotaFallback, context, failedText,
                        fixRequestOpen, fixRequestBusy, fixRequestError, upgradeReason,
                    )
                }
            },
            onDismiss = { fixRequestOpen.value = false },
        )
    }
    upgradeReason.value?.let { reason -> SupportUpgradeDialog(reason = reason, onDismiss = { upgradeReason.value = null }) }
}

/** One message: who wrote it, its text, and its attachments to download. */
@Composable
internal fun MessageItem(message: SupportApi.Message, downloadingUrl: String?, onDownload: (SupportApi.Attachment) -> Unit) {
    val mine = message.kind == "user"
    Card(modifier = Modifier.fillMaxWidth().padding(start = if (mine) 48.dp else 0.dp, end = if (mine) 0.dp else 48.dp)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                stringResource(if (mine) R.string.support_chat_you else R.string.support_chat_title),
                style = MaterialTheme.typography.labelMedium,
            )
            Text(message.text, style = MaterialTheme.typography.bodyMedium)
            for (attachment in message.attachments) {
                OutlinedFocusButton(
                    if (downloadingUrl == attachment.url) "…" else attachment.name,
                    downloadingUrl == null,
                    { onDownload(attachment) },
                )
            }
        }
    }
}

/** A suggested change of the game's settings, applied to its container before a debug run. */
@Composable
internal fun SuggestionCard(suggestion: SupportSuggestion, appId: String?, conversationId: String, onStartDebugRun: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val applying = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf<String?>(null) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.support_suggestion_title), style = MaterialTheme.typography.titleSmall)
            suggestion.summary?.let { Text(it) }
            for (edit in suggestion.edits) {
                Text("${edit.key}${edit.name?.let { " $it" }.orEmpty()} = ${edit.value ?: "—"}", style = MaterialTheme.typography.bodySmall)
            }
            failed.value?.let { Text(it, color = PluviaTheme.colors.accentWarning) }
            FocusableButton(
                stringResource(R.string.support_suggestion_apply),
                {
                    val id = appId ?: return@FocusableButton
                    applying.value = true
                    scope.launch {
                        val container = ContainerManager(context).getContainerById(id)
                        val result = container?.let {
                            SupportSuggestionApplier.applyEdits(context, it, ContainerUtils.toContainerData(it), suggestion.edits, { _, _ -> }, {}, "support")
                        }
                        applying.value = false
                        if (result == SupportSuggestionApplier.Result.Done) {
                            SupportSession.startedRunFrom(id, conversationId)
                            onStartDebugRun(id)
                        } else {
                            failed.value = context.getString(R.string.support_suggestion_failed)
                        }
                    }
                },
                enabled = appId != null && !applying.value,
            )
        }
    }
}

/** A patch or a component that support offers, as it describes it. */
@Composable
internal fun OfferCard(card: SupportApi.Card) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(card.title, style = MaterialTheme.typography.titleSmall)
            card.detail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** Support is working on the report; the logs of the game's last debug run can be added. */
@Composable
internal fun AnalysingCard(first: Boolean, progress: String?, actionEnabled: Boolean, onAction: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(if (first) R.string.support_analysing_first else R.string.support_analysing))
            progress?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            OutlinedFocusButton(stringResource(R.string.support_send_logs), actionEnabled, onAction)
        }
    }
}

/** Did support's fix work? */
@Composable
internal fun OutcomePromptCard(busy: Boolean, onOutcome: (Boolean) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.support_outcome_question))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FocusableButton(stringResource(R.string.support_outcome_yes), { onOutcome(true) }, enabled = !busy)
                OutlinedFocusButton(stringResource(R.string.support_outcome_no), !busy, { onOutcome(false) })
            }
        }
    }
}

/** The debug run started from the chat: how it went, and what follows. */
@Composable
internal fun RunCheckCard(
    run: SupportRunFollowUp.State,
    requester: FocusRequester,
    onAnswer: (Boolean) -> Unit,
    onRetry: () -> Unit,
    onRetryAnswer: () -> Unit,
    onSendOffered: () -> Unit,
    onDismiss: () -> Unit,
    onStartRun: () -> Unit,
    onUpgrade: (String) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(
                    when (run.phase) {
                        "sending", "uploading" -> R.string.support_run_sending
                        "answer_failed" -> R.string.support_run_answer_failed
                        "offer" -> R.string.support_run_offer
                        "upload_failed" -> R.string.support_run_upload_failed
                        "upgrade" -> R.string.debug_report_forbidden
                        else -> R.string.support_run_question
                    },
                ),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                when (run.phase) {
                    "ask" -> {
                        FocusableButton(stringResource(R.string.support_outcome_yes), { onAnswer(true) })
                        OutlinedFocusButton(stringResource(R.string.support_outcome_no), true, { onAnswer(false) })
                        OutlinedFocusButton(stringResource(R.string.support_run_again), true, onStartRun)
                    }
                    "answer_failed" -> FocusableButton(stringResource(R.string.retry), onRetryAnswer)
                    "offer" -> FocusableButton(stringResource(R.string.support_send_logs), onSendOffered)
                    "upload_failed" -> FocusableButton(stringResource(R.string.retry), onRetry)
                    "upgrade" -> FocusableButton(stringResource(R.string.support_see_plans), { onUpgrade(run.reason ?: "no_subscription") })
                }
                if (run.phase != "sending" && run.phase != "uploading") {
                    OutlinedFocusButton(stringResource(R.string.support_dismiss), true, onDismiss)
                }
            }
        }
    }
}

/** The day a fix budget renews ([resetsAt], epoch ms), as the device writes dates. */
internal fun fixResetDate(resetsAt: Long): String =
    java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(java.util.Date(resetsAt))
