/*
 * Casts both untyped arguments to PerfSampler.ProcessCpu and compares them by their cpu value.
 */
package app.jalmetra.utils

import java.util.Comparator
import kotlin.comparisons.compareValues

// Sorts processes by CPU usage, descending
class SampleOnceComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val aTyped = a as PerfSampler.ProcessCpu
        val bTyped = b as PerfSampler.ProcessCpu
        // Passing b before a reverses the natural order of cpu.
        return compareValues(bTyped.cpu, aTyped.cpu)
    }
}
