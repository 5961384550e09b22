/*
 * Orders installs by ascending priority taken from their profile state; an install with no state
 * entry sorts as priority 0, so it lands among priority-0 installs.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfileInstallState

internal class ProfileOrderInstallComparator(
    private val stateByInstallId: Map<String, ModProfileInstallState>,
) : Comparator<ModInstall> {
    override fun compare(a: ModInstall, b: ModInstall): Int =
        compareValues(
            stateByInstallId[a.installId]?.priority ?: 0,
            stateByInstallId[b.installId]?.priority ?: 0,
        )
}
