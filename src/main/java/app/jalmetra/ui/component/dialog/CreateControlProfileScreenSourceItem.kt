package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.ui.component.ringClickable

@Composable
internal fun LazyItemScope.CreateControlProfileScreenSourceItem(
    fromCurrent: Boolean,
    onFromCurrentChange: (Boolean) -> Unit,
) {
    // Tapping the row always starts from scratch (fromCurrent false) and never toggles it back. The
    // clip and ringClickable use the same 8dp rounded shape so the row's outline matches its corners.
    ListItem(
        headlineContent = { Text(stringResource(R.string.create_control_profile_dialog_source_new)) },
        supportingContent = { Text(stringResource(R.string.create_control_profile_dialog_source_new_support)) },
        leadingContent = { CreateControlProfileScreenToggleRadio(fromCurrent) },
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .ringClickable(shape = RoundedCornerShape(8.dp)) { onFromCurrentChange(false) },
    )
}
