/*
 * Holds every argument of one installedSectionsContent call so that the same call can be made
 * again later with a fresh Composer. The stored values are fixed when the object is built; only
 * the composer and the Int given at invoke time vary between calls.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import app.jalmetra.data.ModInstall

/** Restart lambda that re-invokes [installedSectionsContent] with its captured arguments. */
class InstalledSectionsContentLambda(
    private val mods: List<*>,
    private val modsByName: Map<*, *>,
    private val modsById: Map<*, *>,
    private val install: ModInstall,
    private val selected: Set<*>,
    private val expanded: Set<*>,
    private val onToggle: (ModInstall) -> Unit,
    private val onSelect: (String, Boolean) -> Unit,
    private val onRemove: (ModInstall) -> Unit,
    private val onOpen: (ModInstall) -> Unit,
    private val onConfirm: (String, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val changed: Int,
    private val count: Int,
) : (Composer, Int) -> Unit {
    /**
     * Passes the captured values in declaration order, then appends the caller's composer and
     * force.
     */
    override fun invoke(composer: Composer, force: Int) = installedSectionsContent(mods, modsByName, modsById, install, selected, expanded, onToggle, onSelect, onRemove, onOpen, onConfirm, onDismiss, changed, count, composer, force)
}
