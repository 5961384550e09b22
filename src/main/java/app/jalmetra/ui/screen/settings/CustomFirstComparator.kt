/*
 * Orders installed themes by their custom value in reverse natural order, so custom themes sort
 * first.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme

internal class CustomFirstComparator : java.util.Comparator<InstalledTheme> {
    override fun compare(o1: InstalledTheme, o2: InstalledTheme): Int {
        return compareValues(o2.custom, o1.custom)
    }
}
