/*
 * Adapts movePluginMastersBefore into a two-argument function object. Callers supply only a plugin
 * and a list of master names. The context, Wine prefix, library item, scope, game root and the
 * plugin, game and issue state holders stay bound from construction.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.BethesdaGame
import app.jalmetra.mods.BethesdaPluginAssetIssue
import app.jalmetra.mods.BethesdaPluginDependencyIssue

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.BethesdaPlugin
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Callable reference to [movePluginMastersBefore] bound to the dialog's state.
 */
internal class MovePluginMastersBeforeReference(
    private val context: Context,
    private val bethesdaPlugins: MutableState<List<BethesdaPlugin>>,
    private val winePrefix: String,
    private val libraryItem: LibraryItem,
    private val scope: CoroutineScope,
    private val bethesdaGame: MutableState<BethesdaGame?>,
    private val gameRootDir: File,
    private val bethesdaPluginIssues: MutableState<List<BethesdaPluginDependencyIssue>>,
    private val bethesdaPluginAssetIssues: MutableState<List<BethesdaPluginAssetIssue>>,
) : (BethesdaPlugin, List<String>) -> Unit {
    /** Moves the given masters before the plugin. */
    override fun invoke(p1: BethesdaPlugin, p2: List<String>) {
        // Arguments go by position, so this order must follow movePluginMastersBefore's parameter
        // list: the bound values come first, and the plugin and master names come last.
        movePluginMastersBefore(context, bethesdaPlugins, winePrefix, libraryItem, scope, bethesdaGame, gameRootDir, bethesdaPluginIssues, bethesdaPluginAssetIssues, p1, p2)
    }
}
