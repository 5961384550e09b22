/*
 * Lays out the set picker: one navigable item for each entry of config.value.sets, then an add
 * item on the row right after them. Choosing a set writes its id into activeSetId, and the add
 * item appends a new ScEditableSet to a copy of the config and makes it active, so both actions
 * work only through the two shared states. Recomposition after those writes re-reads config.value
 * and rebuilds the rows.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.jalmetra.steamcontroller.ScEditableConfig
import app.jalmetra.steamcontroller.ScEditableSet

import kotlin.collections.plus

class SteamControllerSetListContent(
    private val nav: ScNavState,
    private val config: MutableState<ScEditableConfig>,
    private val activeSetId: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1199806102, changed, -1, "app.jalmetra.ui.component.dialog.SteamControllerBindingEditorDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SteamControllerBindingEditor.kt:169)")
            }
            // The loop sits inside one replace group so the number of sets can differ from one
            // composition to the next.
            composer.startReplaceGroup(-1962427171)
            var rowIndex = 0
            for (s in config.value.sets) {
                // row keeps the zero-based position from before the increment. It is the item's
                // nav row and also the i that the set chip numbers from.
                val row = rowIndex
                rowIndex += 1
                val isDefault = s.id == config.value.defaultSetId
                // The select callback is re-created only when the set instance changes.
                composer.startReplaceGroup(-1633490746)
                // changedInstance compares by identity, so whenever a different ScEditableSet
                // instance sits at this position the lambda is rebuilt to capture its id.
                val setChanged = composer.changedInstance(s)
                var rememberedSelect = composer.rememberedValue()
                if (setChanged || rememberedSelect === Composer.Empty) {
                    rememberedSelect = { activeSetId.value = s.id }
                    composer.updateRememberedValue(rememberedSelect)
                }
                val select = rememberedSelect as () -> Unit
                composer.endReplaceGroup()
                // The same select instance is both the item's action and the chip's callback, so
                // either path sets the same active id.
                ScNavItem(
                        nav,
                        0,
                        row,
                        null,
                        null,
                        null,
                        select,
                        rememberComposableLambda(
                                109178415,
                                true,
                                SteamControllerSetChip(s, isDefault, select, row, activeSetId),
                                composer,
                                54
                        ),
                        composer,
                        12582966,
                        56
                )
            }
            composer.endReplaceGroup()
            run {
                composer.startReplaceGroup(-1633490746)
                var rememberedAddSet = composer.rememberedValue()
                // This lambda is remembered with no key, so it is created once. It still sees
                // current data because it reads config.value each time it runs rather than
                // capturing the sets.
                if (rememberedAddSet === Composer.Empty) {
                    // Example: with two sets, it takes an id from nextSetId() before replacing
                    // config, appends "Set 3" (old size plus one) to a new list, assigns the
                    // copied config, then makes the new id active.
                    rememberedAddSet = {
                        val id = config.value.nextSetId()
                        config.value =
                                config.value.copy(
                                        sets =
                                                config.value.sets +
                                                        ScEditableSet(
                                                                id = id,
                                                                name = "Set ${config.value.sets.size + 1}",
                                                        ),
                                )
                        activeSetId.value = id
                    }
                    composer.updateRememberedValue(rememberedAddSet)
                }
                val addSet = rememberedAddSet as () -> Unit
                composer.endReplaceGroup()
                // Passing sets.size puts the add item on the row after the last set: with three
                // sets, the sets take rows 0 to 2 and this item takes row 3.
                ScNavItem(
                        nav,
                        0,
                        config.value.sets.size,
                        null,
                        null,
                        null,
                        addSet,
                        rememberComposableLambda(
                                -1404745282,
                                true,
                                SteamControllerAddSetChip(addSet),
                                composer,
                                54
                        ),
                        composer,
                        14155830,
                        56
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
