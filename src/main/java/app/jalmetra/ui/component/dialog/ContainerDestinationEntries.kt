/*
 * Builds the entry list for a destination browser inside a resolved mod target root. With no root
 * it returns an empty list. Otherwise it reads the hidden-files flag, search query and selected
 * destination from their state holders and passes them to destinationBrowserEntries, together with
 * the directory, install plan, ownership manifests and selected install id. The state is read only
 * when invoke runs, so changed values take effect on the next call.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState

import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ResolvedModTargetRoot

import java.io.File

class ContainerDestinationEntries {
    private val root: ResolvedModTargetRoot?
    private val dir: File
    private val plan: ModInstallPlan
    private val ownershipManifests: List<Any?>
    private val selectedInstallId: String?
    private val selectedDestination: MutableState<File?>
    private val showHidden: MutableState<Boolean>
    private val query: MutableState<String>

    constructor(
        root: ResolvedModTargetRoot?,
        dir: File,
        plan: ModInstallPlan,
        ownershipManifests: List<Any?>,
        selectedInstallId: String?,
        selectedDestination: MutableState<File?>,
        showHidden: MutableState<Boolean>,
        query: MutableState<String>,
    ) {
        this.root = root
        this.dir = dir
        this.plan = plan
        this.ownershipManifests = ownershipManifests
        this.selectedInstallId = selectedInstallId
        this.selectedDestination = selectedDestination
        this.showHidden = showHidden
        this.query = query
    }

    /**
     * The element type of emptyList() is inferred from the destinationBrowserEntries branch, so
     * both branches yield the same list type.
     */
    operator fun invoke() =
        if (root == null) {
            emptyList()
        } else {
            // Canonical paths are compared, so a selection whose parent is /a/./b still matches
            // dir /a/b; a selection that already exists, or lies elsewhere, passes null.
            destinationBrowserEntries(
                dir = dir,
                root = root,
                plan = plan,
                ownershipManifests = ownershipManifests,
                selectedInstallId = selectedInstallId,
                showHiddenFiles = containerDestinationShowHidden(showHidden),
                searchQuery = containerDestinationQuery(query),
                // Only a not-yet-existing entry directly inside the current directory is passed on by name.
                manualDestinationName = containerDestinationSelected(selectedDestination)
                    ?.takeIf { !it.exists() && it.parentFile?.canonicalFile == dir.canonicalFile }
                    ?.name,
            )
        }
}
