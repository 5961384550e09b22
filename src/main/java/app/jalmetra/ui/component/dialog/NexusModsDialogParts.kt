package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodGroupType
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.ModPlacementSources
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.ringClickable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A labelled button that shows the current [value] and opens a picker. */
@Composable
internal fun PickerButton(label: String, value: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().ringClickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
        Column {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A warning when the draft's destination root is not one this game has. */
@Composable
internal fun DestinationScopeText(draft: RecipeDraft, roots: List<String>) {
    if (draft.targetRoot != "CUSTOM_ABSOLUTE" && draft.targetRoot !in roots) {
        Text(stringResource(R.string.nexus_destination_unavailable), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
internal fun PlacementChoiceButton(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier = modifier.ringClickable(onClick = onClick).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A field whose value is picked from [options] (label to value). */
@Composable
internal fun DropdownField(label: String, value: String, options: List<Pair<String, String>>, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    var expanded by remember { mutableStateOf(false) }
    Column(modifier) {
        PickerButton(label = label, value = value, icon = Icons.Default.ArrowDropDown, onClick = { expanded = true })
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (text, option) ->
                DropdownMenuItem(text = { Text(text) }, onClick = {
                    expanded = false
                    onValueChange(option)
                })
            }
        }
    }
}

@Composable
internal fun placementModeLabelText(mode: String): String = stringResource(
    when (mode) {
        "COPY" -> R.string.nexus_mode_copy
        "OVERWRITE_COPY" -> R.string.nexus_mode_overwrite_copy
        else -> R.string.nexus_mode_symlink
    },
)

/** The draft's destination as "root/path", with [baseFolderLabel] for a root itself. */
internal fun placementSummary(draft: RecipeDraft, roots: List<String>, baseFolderLabel: String): String {
    val root = draft.targetRoot.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
    return if (draft.targetRelativePath.isBlank()) "$root: $baseFolderLabel" else "$root: ${draft.targetRelativePath}"
}

@Composable
internal fun sourceSelectionSummaryText(sourceSubpath: String): String {
    val sources = ModPlacementSources.decode(sourceSubpath)
    return if (sources == listOf("")) stringResource(R.string.nexus_use_all_files) else sources.joinToString(", ")
}

/** The draft's source folders as the manual paths field shows them, one a line. */
internal fun sourceManualText(sourceSubpath: String): String = ModPlacementSources.decode(sourceSubpath).filter { it.isNotEmpty() }.joinToString("\n")

/** A category of review rows with its count. */
@Composable
internal fun PlacementGroupContent(group: PlacementReviewCategory, rows: List<PlacementReviewRow>) {
    Text(
        stringResource(
            when (group) {
                PlacementReviewCategory.PLACED -> R.string.nexus_review_placed
                PlacementReviewCategory.IGNORED -> R.string.nexus_review_ignored
                PlacementReviewCategory.UNRESOLVED -> R.string.nexus_review_unresolved
            },
            rows.size,
        ),
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
    )
}

@Composable
internal fun CollectionFilterButton(filter: CollectionDisplayFilter, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    PlacementChoiceButton(
        text = stringResource(
            when (filter) {
                CollectionDisplayFilter.ALL -> R.string.nexus_filter_all
                CollectionDisplayFilter.SELECTED -> R.string.nexus_filter_selected
                CollectionDisplayFilter.FAILED -> R.string.nexus_status_failed
                CollectionDisplayFilter.DONE -> R.string.nexus_status_done
            },
        ),
        selected = selected,
        onClick = onClick,
        modifier = modifier,
    )
}

/** Pause or resume, and cancel, for the whole collection queue. */
@Composable
internal fun CollectionQueueControlButtons(paused: Boolean, cancelEnabled: Boolean, onPause: () -> Unit, onResume: () -> Unit, onCancel: () -> Unit, compact: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        RingTextButton(onClick = if (paused) onResume else onPause) {
            Icon(if (paused) Icons.Default.PlayArrow else Icons.Default.Pause, contentDescription = null, modifier = Modifier.size(16.dp))
            if (!compact) Text(stringResource(if (paused) R.string.nexus_resume_queue else R.string.nexus_pause_queue))
        }
        RingTextButton(onClick = onCancel, enabled = cancelEnabled) {
            Icon(Icons.Default.Cancel, contentDescription = null, modifier = Modifier.size(16.dp))
            if (!compact) Text(stringResource(R.string.cancel))
        }
    }
}

/**
 * The FOMOD installer's steps with their groups of options (one pick or several, as each group
 * allows), then the plan the choices give; "review" keeps the result and closes.
 */
@Composable
internal fun FomodWizardDialogBody(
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
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(installer.moduleName.ifBlank { stringResource(R.string.nexus_fomod_installer) }, style = MaterialTheme.typography.titleLarge)
        installer.steps.forEachIndexed { index, step ->
            Text(step.name.ifBlank { fallbackStepNames.getOrElse(index) { "${index + 1}" } }, style = MaterialTheme.typography.titleMedium)
            step.groups.forEach { group ->
                Text(group.name, style = MaterialTheme.typography.labelLarge, color = if (group.key in invalidGroups) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                val single = group.type == FomodGroupType.SELECT_EXACTLY_ONE || group.type == FomodGroupType.SELECT_AT_MOST_ONE
                group.plugins.forEach { option ->
                    val chosen = option.key in selectedByGroup[group.key].orEmpty()
                    val toggle = {
                        val current = selectedByGroup[group.key].orEmpty()
                        selectedByGroup[group.key] = when {
                            single && chosen && group.type == FomodGroupType.SELECT_AT_MOST_ONE -> emptySet()
                            single -> setOf(option.key)
                            chosen -> current - option.key
                            else -> current + option.key
                        }
                        previewImage.value = option.image
                        pendingResult.value = null
                    }
                    Row(Modifier.fillMaxWidth().ringClickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                        if (single) RadioButton(selected = chosen, onClick = toggle) else Checkbox(checked = chosen, onCheckedChange = { toggle() })
                        Column {
                            Text(option.name)
                            if (option.description.isNotBlank()) Text(option.description, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        generationError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val result = pendingResult.value
        if (result == null) {
            RingButton(
                enabled = invalidGroups.isEmpty() && !generatingPlan.value,
                onClick = {
                    generatingPlan.value = true
                    generationError.value = null
                    val keys = selectedByGroup.values.flatten().toSet()
                    val names = installer.groups.flatMap { it.plugins }.filter { it.key in keys }.map { it.name }
                    scope.launch {
                        generateFomodPlan(selectedByGroup, keys, names, installer, installId, baseDraft, extractedRoot, environment, pendingResult, generationError, generatingPlan)
                    }
                },
                content = fomodGeneratingButtonContent(generatingPlan),
            )
        } else {
            Text(stringResource(R.string.nexus_fomod_result, result.drafts.size, result.plan?.files?.count { it.status == app.jalmetra.mods.PlannedFileStatus.PLACED } ?: 0))
            result.placementIssueSummary.take(5).forEach { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
            RingButton(enabled = true, onClick = onDismiss, content = fomodReviewButtonContent(result))
        }
        RingTextButton(onClick = {
            pendingResult.value = null
            onDismiss()
        }) { Text(stringResource(R.string.cancel)) }
    }
}
