/*
 * Renders the body of a picker dialog for choosing a folder inside one of a game container's
 * resolved target roots, and returns the choice as a copy of the recipe draft. All navigation
 * state lives in MutableState holders passed in to the constructor, and this class only reads and
 * writes them. It never writes loading or browserEntries, so those two only mirror values set from
 * outside. With no current directory the list shows the roots. Once a root is opened, a
 * breadcrumb, browser tools and the folder entries appear. The footer turns the chosen folder into
 * a root-relative path for onSelect.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.theme.PluviaTheme
import java.io.File

/**
 * Bundles every value and state holder the dialog body needs, so it can be invoked from
 * composition as one callable. currentRoot is a plain value rather than state, so it reflects
 * whatever root was resolved when this instance was built. readOnly changes the title, is passed
 * to the browser tools, and swaps the Cancel and Select pair for a single Close button.
 */
internal class ContainerDestinationPickerContent(
    private val compactHeight: Boolean,
    private val readOnly: Boolean,
    private val roots: List<ResolvedModTargetRoot>,
    private val currentRootName: MutableState<String?>,
    private val currentDir: MutableState<File?>,
    private val selectedDestination: MutableState<File?>,
    private val installNamesById: Map<String, String>,
    private val selectedInstallId: String,
    private val currentRoot: ResolvedModTargetRoot?,
    private val query: MutableState<String>,
    private val showHidden: MutableState<Boolean>,
    private val newFolderName: MutableState<String>,
    private val showNewFolderDialog: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val browserEntries: MutableState<List<DestinationBrowserEntry>>,
    private val onDismiss: () -> Unit,
    private val onSelect: (RecipeDraft) -> Unit,
    private val currentDraft: RecipeDraft,
) {

        /**
         * Declared as an operator so a constructed instance is called like a composable function.
         * Its structure is a header, an optional tools band, a body that fills the remaining
         * height, and a footer.
         */
        @Composable
        operator fun invoke() {
            Column(modifier = Modifier.fillMaxSize()) {
                // Compact height trims the header padding from 20dp to 12dp and uses a smaller
                // title style.
                Column(modifier = Modifier.padding(if (compactHeight) 12.dp else 20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = stringResource(if (readOnly) R.string.nexus_destination_contents else R.string.nexus_destination_folder),
                        style = if (compactHeight) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall,
                    )
                    // A breadcrumb needs both a directory and its root. If either is missing, a
                    // prompt to pick a location is shown instead.
                    if (currentDir.value != null && currentRoot != null) {
                        val currentRoot = currentRoot
                        // MutableState.value cannot be smart-cast, so it is re-read here. It was
                        // checked non-null on the line above, so this does not throw.
                        val current = requireNotNull(currentDir.value)
                        // Jumping to a breadcrumb segment makes it both the browsed and the
                        // selected folder and clears the filter text.
                        DestinationBreadcrumb(
                            root = currentRoot,
                            destination = current,
                            onNavigate = { dest ->
                                currentDir.value = dest; selectedDestination.value = dest; query.value = ""
                            },
                        )
                    } else {
                        Text(
                            stringResource(R.string.nexus_choose_game_container_location),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (roots.isNotEmpty()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
                        ) {
                            // Each root button switches to that root's top directory. It records
                            // the root by its type name, selects that directory, and clears the
                            // query.
                            roots.forEach { root ->
                                ThemedOutlinedButton(
                                    onClick = { currentRootName.value = root.type.name; currentDir.value = root.dir; selectedDestination.value = root.dir; query.value = "" },
                                    colors = PluviaTheme.outlinedButtonColors(),
                                ) { ContainerDestinationRootLabel(root)(this) }
                            }
                        }
                    }
                }

                // The back row and browser tools exist only while a directory is open. In compact
                // height the back row is dropped to save vertical space.
                if (currentDir.value != null) {
                    if (!compactHeight) {
                        Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant) {
                            DestinationPickerBackRow(currentRoot = currentRoot, currentDirState = currentDir, selectedDestinationState = selectedDestination, queryState = query)
                        }
                    }
                    HorizontalDivider()
                    // Opening the new-folder dialog first blanks newFolderName, so a name typed
                    // earlier does not carry over.
                    DestinationBrowserTools(
                        compactHeight = compactHeight, query = query.value, onQueryChange = { query.value = it },
                        showHidden = showHidden.value, onShowHiddenChange = { showHidden.value = it },
                        readOnly = readOnly,
                        onNewFolder = { newFolderName.value = ""; showNewFolderDialog.value = true },
                    )
                    HorizontalDivider()
                }

                // The body is one of four states, checked in order: root list, loading spinner,
                // empty-folder notice, or entry list. Each takes weight(1f) so the footer stays
                // pinned at the bottom.
                if (currentDir.value == null) {
                    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // One row renderer is built for the list scope and addressed by index into
                        // roots.
                        val rootRow = ContainerDestinationPickerItemContent(roots, currentRootName, currentDir, selectedDestination, compactHeight, query)
                        // Keys are the root type names, so roots must hold each type at most once
                        // for LazyColumn keys to stay unique.
                        items(
                            roots.size,
                            key = ContainerDestinationPickerItemKey({ it.type.name }, roots),
                            contentType = ContainerDestinationPickerContentType(ContainerDestinationPickerNoKey, roots),
                        ) { index -> rootRow(this, index) }
                    }
                } else if (loading.value) {
                    // Shown while loading is true, even if browserEntries still holds the previous
                    // folder's list.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = PluviaTheme.progressColor, strokeWidth = 3.dp)
                    }
                } else if (browserEntries.value.isEmpty()) {
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Default.FolderOff, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(stringResource(R.string.nexus_destination_folder_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                } else {
                    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // The list is read once so that the key lookup, the item count and each
                        // row all index the same snapshot.
                        val entries = browserEntries.value
                        // The key joins the absolute path and the virtual flag, for example
                        // "/c/mods:true" and "/c/mods:false", so a real entry and a virtual entry
                        // for the same path stay distinct.
                        items(
                            entries.size,
                            key = ItemKeyLookup({ "${it.file.absolutePath}:${it.virtual}" }, entries),
                            contentType = ItemContentTypeLookup({ null }, entries),
                        ) { index ->
                            BrowserEntryItem(
                                entry = entries[index],
                                entries = entries,
                                currentDir = currentDir,
                                selectedDestination = selectedDestination,
                                compactHeight = compactHeight,
                                query = query,
                                installNamesById = installNamesById,
                                selectedInstallId = selectedInstallId,
                            )
                        }
                    }
                }

                HorizontalDivider()
                // The footer always shows. Its vertical padding shrinks from 12dp to 6dp in
                // compact height.
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = if (compactHeight) 6.dp else 12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    if (!readOnly) RingTextButton(onClick = onDismiss) { DismissLabel() }
                    // If nothing was explicitly selected, the folder currently being browsed
                    // counts as the destination.
                    val destination = selectedDestination.value ?: currentDir.value
                    if (readOnly) {
                        RingButton(onClick = onDismiss, modifier = Modifier.padding(start = 8.dp)) { CloseLabel() }
                    } else if (currentRoot != null && destination != null) {
                        // Local copies pin the values captured by the click lambda.
                        val root = currentRoot; val dest = destination
                        // Both paths are canonicalized before comparison, so symlinks and ".."
                        // segments do not skew the result. Choosing the root itself yields "", and
                        // /root/Mods/Foo under /root yields "Mods/Foo". Only targetRoot and
                        // targetRelativePath change in the copied draft.
                        RingButton(
                            onClick = {
                                // Path relative to the root with '/' separators; empty when outside the root or on failure
                                val rel = runCatching { dest.canonicalFile.relativeToOrNull(root.dir.canonicalFile)?.path?.replace(File.separatorChar, '/') ?: "" }.getOrDefault("")
                                onSelect(currentDraft.copy(targetRoot = root.type.name, targetRelativePath = rel))
                            },
                            modifier = Modifier.padding(start = 8.dp),
                        ) { SelectLabel() }
                    }
                }
            }
        }

}
