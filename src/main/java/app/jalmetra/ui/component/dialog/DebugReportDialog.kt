package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavHostController
import app.jalmetra.R
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.ui.runSubmitDebugReport
import app.jalmetra.ui.runSubmitViaDiscord
import app.jalmetra.ui.screen.support.FocusableButton
import app.jalmetra.ui.screen.support.OutlinedFocusButton
import app.jalmetra.ui.screen.support.SupportUpgradeDialog
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedDialogSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The debug report of a game: the person says what went wrong, and the report (that text, its
 * header and the last debug run's files) goes to support, which opens the support chat on it, or
 * to the support Discord through the relay. Open while [state] is exporting; [onSignIn] starts the
 * account sign-in that support needs.
 */
@Composable
fun DebugReportDialog(
    state: MutableState<DebugReportDialogState>,
    navController: NavHostController,
    openedByTouch: Boolean = true,
    onSignIn: () -> Unit = {},
) {
    val current = state.value
    if (!current.isExporting) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accountPrompt = remember { mutableStateOf<String?>(null) }
    val paywallReason = remember { mutableStateOf<String?>(null) }
    val plansVisible = remember { mutableStateOf(false) }
    val plansReason = remember { mutableStateOf<String?>(null) }
    val issueFocus = remember { FocusRequester() }
    val sendFocus = remember { FocusRequester() }
    val padFocusedSend = remember { mutableStateOf(false) }
    val close = { state.value = state.value.copy(isExporting = false) }
    val send = {
        state.value = state.value.copy(exportPhase = "sending")
        // The answer may navigate, which only the main thread may do.
        scope.launch(Dispatchers.Main) {
            val report = state.value
            runSubmitDebugReport(
                context, report, navController,
                submitViaDiscord = { scope.launch { runSubmitViaDiscord(report, state, context, paywallReason, plansVisible) } },
                debugReportState = state,
                debugAccountPrompt = accountPrompt,
            )
        }
    }
    val phase = current.exportPhase
    LaunchedEffect(Unit) { requestIssueFocusOnOpen(openedByTouch, issueFocus) }
    LaunchedEffect(phase) { requestSendFocusOnOpen(openedByTouch, phase == "compose", sendFocus, padFocusedSend) }

    Dialog(onDismissRequest = { if (phase != "sending") close() }) {
        ThemedDialogSurface(
            Modifier.fillMaxWidth(),
            RoundedCornerShape(20.dp),
            PluviaTheme.colors.surfaceElevated,
            MaterialTheme.colorScheme.onSurface,
        ) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.debug_report_title), style = MaterialTheme.typography.headlineSmall)
                when (phase) {
                    "sending" -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        CircularProgressIndicator(color = PluviaTheme.progressColor)
                        Text(stringResource(R.string.debug_report_sending))
                    }
                    "success" -> Text(stringResource(R.string.debug_report_sent_thread, current.submitThreadUrl.orEmpty()))
                    else -> {
                        if (phase == "error") Text(stringResource(R.string.debug_report_failed), color = PluviaTheme.colors.accentWarning)
                        NoExtractOutlinedTextField(
                            value = current.issueText,
                            onValueChange = { state.value = state.value.copy(issueText = it) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).focusRequester(issueFocus),
                            placeholder = { Text(stringResource(R.string.debug_report_hint)) },
                        )
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End)) {
                    OutlinedFocusButton(stringResource(R.string.close), phase != "sending", close)
                    if (phase == "compose" || phase == "error") {
                        FocusableButton(stringResource(R.string.debug_report_send), { send() }, Modifier.focusRequester(sendFocus))
                    }
                }
            }
        }
    }

    // The account may not send reports yet: sign in, or see the plans that include them.
    accountPrompt.value?.let { prompt ->
        MessageDialog(
            visible = true,
            onDismiss = { accountPrompt.value = null },
            onConfirmClick = {
                accountPrompt.value = null
                if (prompt == "sign_in") onSignIn() else {
                    plansReason.value = prompt
                    plansVisible.value = true
                }
            },
            onDismissClick = { accountPrompt.value = null },
            confirmBtnText = stringResource(if (prompt == "sign_in") R.string.support_upgrade_sign_in else R.string.support_see_plans),
            dismissBtnText = stringResource(R.string.cancel),
            message = stringResource(if (prompt == "sign_in") R.string.debug_report_sign_in else R.string.debug_report_forbidden),
        )
    }
    paywallReason.value?.let {
        MessageDialog(
            visible = true,
            onDismiss = { paywallReason.value = null },
            onConfirmClick = { paywallReason.value = null },
            confirmBtnText = stringResource(R.string.ok),
            message = stringResource(R.string.debug_report_not_linked),
        )
    }
    if (plansVisible.value) {
        SupportUpgradeDialog(reason = plansReason.value ?: "no_subscription", onDismiss = { plansVisible.value = false; plansReason.value = null }, onSignIn = onSignIn)
    }
}
