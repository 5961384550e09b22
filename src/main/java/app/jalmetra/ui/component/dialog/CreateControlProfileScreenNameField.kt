/*
 * Shows a full-width, single-line text field for the new profile's name. The caller holds the text
 * and gets each edit through onNameChange.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.ui.component.NoExtractOutlinedTextField

/**
 * Being an extension on LazyItemScope means it can only be called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.CreateControlProfileScreenNameField(
    name: String,
    onNameChange: (String) -> Unit,
) {
    NoExtractOutlinedTextField(value = name, onValueChange = onNameChange, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text(stringResource(R.string.create_control_profile_dialog_name_label)) })
}
