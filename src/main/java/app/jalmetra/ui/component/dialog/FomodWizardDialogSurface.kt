/*
 * Wraps the FOMOD wizard body in a themed dialog surface with 12dp rounded corners and the theme's
 * surface color. Every parameter is passed unchanged to FomodWizardDialogBody, and the surface
 * keeps no state of its own. The MutableState holders and the SnapshotStateMap of selections
 * belong to the caller and are shared by reference. This means any change the body makes to the
 * selection, the pending result, the progress flag, the error text or the preview image is visible
 * to the caller and triggers recomposition wherever those values are read.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.ui.theme.ThemedDialogSurface

import java.io.File

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FomodWizardDialogSurface(
    installer: FomodInstaller,
    selectedByGroup: SnapshotStateMap<String, Set<String>>,
    invalidGroups: List<String>,
    selectedFlags: Map<String, Boolean>,
    environment: FomodEnvironmentSnapshot,
    baseDraft: RecipeDraft,
    installId: String,
    extractedRoot: File,
    fallbackStepNames: List<String>,
    pendingResult: MutableState<PendingFomodResult?>,
    generatingPlan: MutableState<Boolean>,
    generationError: MutableState<String?>,
    previewImage: MutableState<String?>,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
) {
    // The fractional sizes of 96% width and 92% height leave a strip of the screen visible around
    // the dialog, instead of covering the whole window.
    ThemedDialogSurface(
        modifier = Modifier
            .fillMaxWidth(0.96f)
            .fillMaxHeight(0.92f),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        content = {
            FomodWizardDialogBody(
        installer = installer,
        selectedByGroup = selectedByGroup,
        invalidGroups = invalidGroups,
        selectedFlags = selectedFlags,
        environment = environment,
        baseDraft = baseDraft,
        installId = installId,
        extractedRoot = extractedRoot,
        fallbackStepNames = fallbackStepNames,
        pendingResult = pendingResult,
        generatingPlan = generatingPlan,
        generationError = generationError,
        previewImage = previewImage,
        scope = scope,
        onDismiss = onDismiss,
            )
        },
    )
}
