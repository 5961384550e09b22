/*
 * Wraps the config manager body in a themed dialog surface and forwards every parameter to it
 * unchanged. The caller owns the mutable state holders (showSelector, nameAction, version,
 * exportingId), and the body receives those same objects, so writes made in the body reach the
 * caller's state.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.jalmetra.steamcontroller.ScConfigEntry
import app.jalmetra.ui.theme.ThemedDialogSurface

/**
 * Content of the config manager dialog: a nearly full-width, padded [ThemedDialogSurface] with the
 * theme's large shape and surface color, holding the manager's body.
 */
@Composable
internal fun ScConfigManagerDialogContent(
    onDismiss: () -> Unit,
    activeEntry: ScConfigEntry?,
    configs: List<ScConfigEntry>,
    context: Context,
    storeKey: String,
    onChanged: () -> Unit,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    hasLabels: Boolean,
    showSelector: MutableState<Boolean>,
    nameAction: MutableState<NameAction?>,
    version: MutableIntState,
    exportingId: MutableState<String?>,
) {
    // Order matters here: padding comes after fillMaxWidth, so it insets the content inside the
    // 95% width rather than adding a margin outside it. For example, a 400dp window gives a 380dp
    // surface with 364dp left for content.
    val configModifier1return1 = Modifier
        .fillMaxWidth(0.95f)
        .padding(8.dp)
    // Shape and color are read from MaterialTheme at composition, so the surface follows whichever
    // theme is active.
    ThemedDialogSurface(
        modifier = configModifier1return1,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        // Parameters are passed by name with identical names, so a new parameter must be added in
        // both places.
        ScConfigManagerDialogBody(
            onDismiss = onDismiss,
            activeEntry = activeEntry,
            configs = configs,
            context = context,
            storeKey = storeKey,
            onChanged = onChanged,
            exportLauncher = exportLauncher,
            importLauncher = importLauncher,
            hasLabels = hasLabels,
            showSelector = showSelector,
            nameAction = nameAction,
            version = version,
            exportingId = exportingId,
        )
    }
}
