/*
 * Renders the action buttons of a files request card inside a flow row. While work is running it
 * shows only a Cancel button; otherwise it shows up to two buttons, Send listing and Upload. Both
 * of those buttons pass the same shared state to sendListings or upload: the status, the per-path
 * upload states and the upload job slot. This means the Cancel button reads the same uploadJob
 * that those calls receive.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.api.SupportFilesRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Action buttons of the files request card: a Cancel button for the running
 *  upload job while busy, otherwise Send listing and Upload. */
@Composable
internal fun FlowRowScope.FilesRequestCardActions(
    busy: Boolean,
    uploadJob: MutableState<Job?>,
    listable: List<ResolvedPath>,
    status: MutableState<FilesStatus>,
    states: SnapshotStateMap<String, UploadState>,
    scope: CoroutineScope,
    conversationId: String,
    request: SupportFilesRequest,
    canList: Boolean,
    appId: String?,
    hasFiles: Boolean,
    uploadable: List<ResolvedPath>,
    canUpload: Boolean,
) {
    // The early return means that, while busy, Send listing and Upload are not emitted at all, so
    // neither can be pressed again until busy turns false.
    if (busy) {
        // The Cancel button is always enabled, and pressing it does nothing when uploadJob
        // currently holds null.
        OutlinedFocusButton(
            stringResource(R.string.cancel),
            true,
            { uploadJob.value?.cancel() },
        )
        return
    }
    // Send listing appears only when there is at least one listable path. It stays visible but
    // disabled when canList is false or appId is null.
    if (listable.isNotEmpty()) {
        FocusableButton(
            text = stringResource(R.string.support_files_send_listing),
            onClick = {
                sendListings(
                    scope = scope,
                    status = status,
                    rows = listable,
                    states = states,
                    conversationId = conversationId,
                    request = request,
                    uploadJob = uploadJob,
                )
            },
            enabled = canList && appId != null,
        )
    }
    // Upload is hidden once status is Done. Otherwise it appears whenever hasFiles is true, even
    // if uploadable is empty, and canUpload plus a non-null appId decide whether it is enabled.
    if (hasFiles && status.value != FilesStatus.Done) {
        FocusableButton(
            text = stringResource(R.string.support_files_upload),
            onClick = {
                upload(
                    scope = scope,
                    status = status,
                    uploadable = uploadable,
                    conversationId = conversationId,
                    request = request,
                    states = states,
                    uploadJob = uploadJob,
                )
            },
            enabled = canUpload && appId != null,
        )
    }
}
