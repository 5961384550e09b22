package app.jalmetra.ui.component.dialog.state

/**
 * The debug-report dialog of a game: its report folder ([reportDir]), the person's [issueText],
 * and where the sending stands: [isExporting] while the dialog is open, [exportPhase] "compose",
 * "sending", "error" or "success" (with the relay's [submitThreadUrl]).
 */
data class DebugReportDialogState(
    val appId: String = "",
    val reportDir: String = "",
    val issueText: String = "",
    val isExporting: Boolean = false,
    val exportPhase: String = "compose",
    val submitThreadUrl: String? = null,
)
