/*
 * Renders the editor card for one placement entry of a recipe draft: which source folders to take
 * from the archive, where to install them, and how their folder structure is kept. The draft is
 * never changed in place; every edit builds a new draft with copy and hands it to onUpdate, so the
 * shown values change only when the caller passes a new draft back in. The source and destination
 * pickers are opened by setting the caller-owned MutableState flags, and the manual path panel is
 * shown or hidden through another such flag. The folder layout section is driven entirely by the
 * PlacementLayoutModel, while the advanced section exposes the install mode and raw path text
 * fields.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.ModPlacementMode
import app.jalmetra.mods.AutomaticPlacementPlanner
import app.jalmetra.mods.ModPlacementSources
import app.jalmetra.mods.ModTargetResolver
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.RingTextButton

/**
 * This composable only ever sets showSourcePicker and showDestinationPicker to true and flips
 * showManualPaths; entries is used only to infer includeSourceDirectory when the manual source
 * text changes.
 */
@Composable
internal fun PlacementDraftEditorContent(
    draft: RecipeDraft,
    showSourcePicker: MutableState<Boolean>,
    roots: List<String>,
    showDestinationPicker: MutableState<Boolean>,
    layout: PlacementLayoutModel,
    showAdvanced: Boolean,
    onUpdate: (RecipeDraft) -> Unit,
    showManualPaths: MutableState<Boolean>,
    entries: List<String>,
    index: Int,
    canRemove: Boolean,
    onRemove: () -> Unit,
    recommendedKeepFolder: Boolean,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.padding(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The index is zero-based, so the first entry (index 0) is labelled with number 1.
            Text(
                text = stringResource(R.string.nexus_location_number, index + 1),
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
            // Without canRemove no delete button is drawn, so onRemove cannot be triggered from
            // this card.
            if (canRemove) {
                RingIconButton(
                    onClick = onRemove,
                    content = {
                        Icon(
                            Icons.Default.Delete,
                            contentDescription = stringResource(R.string.nexus_remove_location),
                        )
                    },
                )
            }
        }
        PickerButton(
            label = stringResource(R.string.nexus_source_folder_label),
            value = sourceSelectionSummaryText(draft.sourceSubpath),
            icon = Icons.Default.FolderOpen,
            onClick = { showSourcePicker.value = true },
        )
        // The destination summary is built from the draft and the known roots, with the localized
        // base folder name passed in as text for placementSummary to use.
        PickerButton(
            label = stringResource(R.string.nexus_destination_folder),
            value = placementSummary(draft, roots, stringResource(R.string.nexus_base_folder)),
            icon = Icons.Default.Folder,
            onClick = { showDestinationPicker.value = true },
        )
        DestinationScopeText(draft, roots)
        // The whole layout section, including the result example and the duplicate warning, is
        // skipped when the model marks it not visible.
        if (layout.visible) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A non-editable layout shows a different heading and no choice buttons, only the
                // result line below.
                Text(
                    text = stringResource(
                        if (layout.editable) {
                            R.string.nexus_folder_layout
                        } else {
                            R.string.nexus_everything_folder_layout
                        },
                    ),
                    style = MaterialTheme.typography.labelLarge,
                )
                if (layout.editable) {
                    // Shows at most two selected folder names, then an ellipsis: names a, b, c
                    // give "a, b, ..."; a single name a gives "a".
                    val selectedFolderText =
                        layout.selectedNames.take(2).joinToString(", ") +
                                if (layout.selectedNames.size > 2) {
                                    ", ..."
                                } else {
                                    ""
                                }
                    // The two choice buttons map to the two values of includeSourceDirectory, so
                    // exactly one is selected at a time; this one means installing the contents
                    // without the folder itself. The recommended suffix goes on this button when
                    // recommendedKeepFolder is false and on the other when it is true.
                    PlacementChoiceButton(
                        text = (if (layout.multipleFolders) {
                            stringResource(R.string.nexus_merge_selected_folder_contents)
                        } else {
                            stringResource(R.string.nexus_install_contents_of, selectedFolderText)
                        }) + (if (!recommendedKeepFolder) {
                            stringResource(R.string.nexus_recommended_suffix)
                        } else {
                            ""
                        }),
                        selected = !draft.includeSourceDirectory,
                        onClick = { onUpdate(draft.copy(includeSourceDirectory = false)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Selecting this button keeps the selected folder or folders as a directory
                    // level in the destination.
                    PlacementChoiceButton(
                        text = (if (layout.multipleFolders) {
                            stringResource(R.string.nexus_keep_selected_folder_names)
                        } else {
                            stringResource(R.string.nexus_install_folder_and_contents, selectedFolderText)
                        }) + (if (recommendedKeepFolder) {
                            stringResource(R.string.nexus_recommended_suffix)
                        } else {
                            ""
                        }),
                        selected = draft.includeSourceDirectory,
                        onClick = { onUpdate(draft.copy(includeSourceDirectory = true)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The result example comes precomputed from the layout model and is set in
                // monospace so path text lines up.
                Text(
                    text = stringResource(R.string.nexus_folder_layout_result, layout.resultExample),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                )
                // Shown in the error colour when the layout model flags that folder names would
                // collide.
                if (layout.duplicateFolderWarning) {
                    Text(
                        text = stringResource(R.string.nexus_duplicate_folder_warning),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
        // The install mode dropdown and the manual path fields appear only in advanced mode.
        if (showAdvanced) {
            DropdownField(
                label = stringResource(R.string.nexus_install_method),
                value = placementModeLabelText(draft.mode),
                options = ModPlacementMode.entries.map {
                    // Each option pairs a readable label with the enum constant's name, and that
                    // name string is what gets stored in draft.mode when chosen.
                    placementModeLabelText(it.name) to it.name
                },
                onValueChange = { onUpdate(draft.copy(mode = it)) },
                modifier = Modifier.fillMaxWidth(),
            )
            // The button text switches between hide and edit to match the current panel state.
            RingTextButton(
                onClick = { showManualPaths.value = !showManualPaths.value },
                content = {
                    Text(
                        text = stringResource(
                            if (showManualPaths.value) {
                                R.string.nexus_hide_manual_paths
                            } else {
                                R.string.nexus_edit_manual_paths
                            },
                        ),
                    )
                },
            )
            if (showManualPaths.value) {
                val value = sourceManualText(draft.sourceSubpath)
                // Local text state keeps the raw typing; it is recreated from draft.sourceSubpath
                // only when that value changes, so an edit that leaves the encoded sources the
                // same, such as an extra blank line, stays in the field.
                val manualText = remember(draft.sourceSubpath) { mutableStateOf(value) }
                // Every edit also re-infers includeSourceDirectory from the new sources, the
                // archive entries and the current target path, replacing whatever layout choice
                // was set before.
                NoExtractOutlinedTextField(
                    value = manualText.value,
                    onValueChange = { text: String ->
                        manualText.value = text
                        // One source path per line; blank lines are ignored.
                        val sources = text.lines().filter { line -> !line.isBlank() }
                        onUpdate(
                            draft.copy(
                                sourceSubpath = ModPlacementSources.encode(sources),
                                includeSourceDirectory = AutomaticPlacementPlanner.inferIncludeSourceDirectory(
                                    sources,
                                    entries,
                                    draft.targetRelativePath,
                                ),
                            )
                        )
                    },
                    label = { Text(text = stringResource(R.string.nexus_source_folders_label)) },
                    placeholder = { Text(text = stringResource(R.string.nexus_source_folders_placeholder)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    maxLines = 4,
                    minLines = 2,
                )
                // As with the sources, the target text is held locally and reset only when
                // draft.targetRelativePath changes, so a normalized value that differs from what
                // was typed replaces the field's text.
                val targetText = remember(draft.targetRelativePath) { mutableStateOf(draft.targetRelativePath) }
                NoExtractOutlinedTextField(
                    value = targetText.value,
                    onValueChange = { it: String ->
                        targetText.value = it
                        onUpdate(
                            draft.copy(
                                targetRelativePath = when {
                                    // Custom absolute targets only get leading whitespace trimmed and have
                                    // backslashes turned into forward slashes. Every other root
                                    // goes through relative-path normalization, so an absolute
                                    // path is never passed to that normalizer.
                                    draft.targetRoot == "CUSTOM_ABSOLUTE" -> it.trimStart().replace('\\', '/')
                                    else -> ModTargetResolver.normalizeRelativePath(it)
                                }
                            )
                        )
                    },
                    label = { Text(text = stringResource(R.string.nexus_installed_path_label)) },
                    placeholder = { Text(text = stringResource(R.string.nexus_installed_path_placeholder)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            }
        }
    }
}
