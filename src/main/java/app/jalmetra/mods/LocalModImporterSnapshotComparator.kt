/*
 * Orders source entries by relative path, lowercased with the US locale, so paths that differ only
 * in case compare as equal.
 */
package app.jalmetra.mods

import app.jalmetra.mods.LocalModImporter.SourceEntry

import java.util.Comparator
import java.util.Locale

internal class LocalModImporterSnapshotComparator : Comparator<SourceEntry> {
    override fun compare(o1: SourceEntry, o2: SourceEntry): Int {
        return compareValues(
            o1.relativePath.lowercase(Locale.US),
            o2.relativePath.lowercase(Locale.US),
        )
    }
}
