/*
 * Orders program files by their relative path alone and hands the string comparison to the
 * supplied comparator.
 */
package app.jalmetra.utils

import java.util.Comparator

internal class ProgramFileComparator(private val comparator: Comparator<String>) : Comparator<FexCodePages.ProgramFile> {

    override fun compare(
        first: FexCodePages.ProgramFile,
        second: FexCodePages.ProgramFile,
    ): Int {
        return comparator.compare(first.path, second.path)
    }
}
