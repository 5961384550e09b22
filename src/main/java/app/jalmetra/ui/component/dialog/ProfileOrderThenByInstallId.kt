/*
 * Wraps a primary comparator and breaks its ties by ascending install id, so installs of equal
 * priority come out in a repeatable order.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall

internal class ProfileOrderThenByInstallId(
    private val primary: Comparator<ModInstall>,
) : Comparator<ModInstall> {
    override fun compare(a: ModInstall, b: ModInstall): Int =
        primary.compare(a, b).takeIf { it != 0 } ?: compareValues(a.installId, b.installId)
}
