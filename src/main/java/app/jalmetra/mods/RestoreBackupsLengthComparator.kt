/*
 * Orders overwrite manifests by target path length, longest first, by passing b before a to
 * compareValues.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModOverwriteManifest

import java.util.Comparator

import kotlin.comparisons.compareValues

private class RestoreBackupsLengthComparator : Comparator<ModOverwriteManifest> {
    override fun compare(a: ModOverwriteManifest, b: ModOverwriteManifest): Int {
        return compareValues(b.targetPath.length, a.targetPath.length)
    }
}
