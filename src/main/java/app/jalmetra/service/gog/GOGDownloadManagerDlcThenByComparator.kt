/*
 * Chains two orderings: the given option comparator decides first, and only when it returns zero
 * are the two titles compared with the string comparator.
 */
package app.jalmetra.service.gog

class GOGDownloadManagerDlcThenByComparator(
    private val first: Comparator<GogDlcOption>,
    private val second: Comparator<String>,
) : Comparator<GogDlcOption> {
    override fun compare(a: GogDlcOption, b: GogDlcOption): Int {
        val cmp = first.compare(a, b)
        return if (cmp != 0) cmp else second.compare(a.title, b.title)
    }
}
