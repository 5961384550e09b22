package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import app.jalmetra.api.CommunityConfigRun

/** Marks [run] as the selected run when invoked. */
internal class SelectRunAction(
    private val run: CommunityConfigRun,
    private val selectedRun: MutableState<CommunityConfigRun?>,
) : Function0<Unit> {
    /**
     * Overwrites any earlier selection, so only one run is ever selected.
     */
    override operator fun invoke() {
        selectedRun.value = run
    }
}
