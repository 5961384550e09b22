/*
 * Lays out the dialog's scrollable body inside the top bar's padding. It passes the current tuning
 * value to StickTuningSection and stores any value that section reports back into the shared
 * MutableState, the same state the top-bar buttons reset and save.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PhysicalControllerSettingsDialogBody(
    padding: PaddingValues,
    tuning: MutableState<PhysicalStickTuningState>,
) {
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StickTuningSection(tuning.value) { tuning.value = it }
    }
}
