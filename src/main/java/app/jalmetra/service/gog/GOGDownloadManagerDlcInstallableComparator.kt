/*
 * Sorts DLC options by their installable value in descending order, since the arguments are
 * swapped.
 */
package app.jalmetra.service.gog

import kotlin.comparisons.compareValues

class GOGDownloadManagerDlcInstallableComparator : Comparator<GogDlcOption> {
    override fun compare(a: GogDlcOption, b: GogDlcOption): Int =
        compareValues(b.installable, a.installable)
}
