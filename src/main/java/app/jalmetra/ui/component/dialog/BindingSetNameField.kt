/*
 * Edits the name of the set at activeIdx inside the config state, and switches edit mode on and
 * off through editingName.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import app.jalmetra.steamcontroller.ScEditableConfig

/** Wraps the shared [ScTextEditField] with this dialog's ScEditableConfig/activeIdx wiring. */
@Composable
internal fun BindingSetNameField(
    activeIdx: Int,
    config: MutableState<ScEditableConfig>,
    editingName: MutableState<Boolean>,
) {
    // activeIdx must point to an existing set, or both the displayed value and the write throw.
    ScTextEditField(
        label = "Set name",
        value = config.value.sets[activeIdx].name,
        onValueChange = { new ->
            val c = config.value
            config.value = c.copy(
                sets = c.sets.toMutableList().also {
                    // Only the active set is replaced, by a copy with the new name; assigning a
                    // new config copy, instead of changing the list in place, gives the state a
                    // new value so readers recompose.
                    it[activeIdx] = it[activeIdx].copy(name = new)
                },
            )
        },
        modifier = Modifier.fillMaxWidth(),
        isEditing = editingName.value,
        onEditingChange = { editingName.value = it },
        keepEmptyOnBlur = false,
    )
}
