/*
 * Shows a confirmation dialog for requesting a fix, built on SupportConfirmDialog, with a fixed
 * message, an optional remaining-quota line and an optional error line. The caller owns the fixes,
 * loading and error state and reacts through the two callbacks; this function only reads them.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.api.SupportApi
import app.jalmetra.ui.theme.PluviaTheme

/**
 * "Request a community fix?" offer. Lists the periodic-fix budget left.
 *
 * While [loading] or when [error] is non-null the Run button is disabled.
 */
@Composable
internal fun SupportFixRequestDialog(
    fixes: SupportApi.Fixes?,
    loading: Boolean,
    error: String?,
    onRun: () -> Unit,
    onDismiss: () -> Unit,
) {
    SupportConfirmDialog(
        title = stringResource(R.string.support_fix_request_title),
        confirmText = stringResource(R.string.support_fix_request_run),
        onConfirm = onRun,
        onDismiss = onDismiss,
        confirmEnabled = !loading && error == null,
    ) {
        Text(
            text = stringResource(R.string.support_fix_request_message),
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Quota counter — only surface it when the server reported a limit.
        if (fixes != null && fixes.limit > 0) {
            // The reset date is included only when the server sent one. For example, left=2,
            // limit=5 with resetsAt set passes 2, 5 and the formatted date; without resetsAt only
            // 2 and 5 are passed. A limit of zero or below hides the line.
            val countText = if (fixes.resetsAt != null) {
                stringResource(
                    R.string.support_fix_request_left_resets,
                    fixes.left,
                    fixes.limit,
                    fixResetDate(fixes.resetsAt),
                )
            } else {
                stringResource(R.string.support_fix_request_left, fixes.left, fixes.limit)
            }
            Text(
                text = countText,
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // This is the same non-null error that disables the confirm button, so the user sees why
        // Run is unavailable.
        if (error != null) {
            Text(
                text = error,
                modifier = Modifier.padding(bottom = 8.dp),
                color = PluviaTheme.colors.accentWarning,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
