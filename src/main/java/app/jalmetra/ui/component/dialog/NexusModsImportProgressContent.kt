/*
 * Renders a mod import progress panel: a small spinner beside a message, then an optional
 * byte-count line, then a linear bar. Both the byte-count text and the indeterminate bar depend on
 * the status string of the displayed ModImportProgress, which is compared with the exact literals
 * "Downloading", "Copying" and "Unpacking". When no ModImportProgress is given, the bar reads the
 * float in progressState instead, so a caller can drive it either way.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.mods.ModImportProgress
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.utils.StorageUtils

@Composable
internal fun NexusModsImportProgressContent(
    displayedImportProgress: ModImportProgress?,
    message: String,
    progressState: MutableFloatState,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = PluviaTheme.progressColor,
                strokeWidth = 2.dp,
            )
            Text(message, style = MaterialTheme.typography.bodyMedium)
        }
        // Nothing below the header row is shown for null progress, and any status other than the
        // three named produces no text line.
        displayedImportProgress?.let { showProgress ->
            val showDownloadedBytes =
                (showProgress.status == "Downloading" || showProgress.status == "Copying") &&
                    showProgress.downloadedBytes > 0L
            // Downloading and Copying share one text line, shown only once some bytes are counted;
            // for example, Copying with 5 MiB done and a total of 0 shows the copied string with
            // the unknown placeholder as the total.
            if (showDownloadedBytes) {
                // A total of zero or less is shown as unknown rather than formatted as a size.
                val totalText = if (showProgress.totalBytes > 0L) {
                    StorageUtils.formatBinarySize(showProgress.totalBytes)
                } else {
                    stringResource(R.string.nexus_progress_unknown)
                }
                // The status picks the string resource, and both resources take the done size
                // first and the total second.
                val progressText = stringResource(
                    if (showProgress.status == "Copying") {
                        R.string.local_mod_copied_progress
                    } else {
                        R.string.nexus_downloaded_progress
                    },
                    StorageUtils.formatBinarySize(showProgress.downloadedBytes),
                    totalText,
                )
                Text(
                    text = progressText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (showProgress.status == "Unpacking") {
                // Unpacking reuses downloadedBytes as the amount unpacked: with both counts
                // positive it shows unpacked of total, with only that count positive it shows the
                // size alone, and otherwise it shows a generic unpacking message.
                val progressText = if (showProgress.totalBytes > 0L && showProgress.downloadedBytes > 0L) {
                    stringResource(
                        R.string.nexus_unpacked_progress,
                        StorageUtils.formatBinarySize(showProgress.downloadedBytes),
                        StorageUtils.formatBinarySize(showProgress.totalBytes),
                    )
                } else if (showProgress.downloadedBytes > 0L) {
                    stringResource(
                        R.string.nexus_unpacked_size,
                        StorageUtils.formatBinarySize(showProgress.downloadedBytes),
                    )
                } else {
                    stringResource(R.string.nexus_unpacking_archive)
                }
                Text(
                    text = progressText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // A progress value from ModImportProgress wins even when it is 0, because progressState is
        // read only when displayedImportProgress is null.
        val effectiveProgress = displayedImportProgress?.progress ?: progressState.floatValue
        // Values of 0 or of 1 and above hide the determinate bar; for example, 0.42 shows it 42
        // percent full, while 1.0 shows no bar.
        if (effectiveProgress > 0f && effectiveProgress < 1f) {
            LinearProgressIndicator(
                progress = { effectiveProgress },
                modifier = Modifier.fillMaxWidth(),
                color = PluviaTheme.progressColor,
                trackColor = PluviaTheme.sliderTrackColor(ProgressIndicatorDefaults.linearTrackColor),
            )
        } else if (displayedImportProgress?.status == "Unpacking") {
            // Unpacking without a fraction strictly between 0 and 1 gets an indeterminate bar,
            // since this overload takes no progress lambda.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = PluviaTheme.progressColor,
                trackColor = PluviaTheme.sliderTrackColor(ProgressIndicatorDefaults.linearTrackColor),
            )
        }
    }
}
