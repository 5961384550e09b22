/*
 * Supplies the text for the conflict list's expand/collapse button, choosing between two string
 * resources from a shared Boolean state that the caller owns and flips.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R

/** Label of the show-all/show-fewer toggle button in the conflict summary section. */
internal class ShowAllConflictsTextLambda(
    private val showAllConflicts: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading the state's value during composition makes Compose recompose this label whenever
        // the state changes.
        Text(
            if (showAllConflicts.value) stringResource(R.string.nexus_show_fewer)
            else stringResource(R.string.nexus_show_all)
        )
    }
}
