/*
 * Wraps a comparator so that its ties are broken by install id, in ascending order.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModProfileInstallState

import kotlin.comparisons.compareValues

internal class ThenByInstallIdComparator(
            private val comparator: Comparator<ModProfileInstallState>,
        ) : Comparator<ModProfileInstallState> {
            override fun compare(a: ModProfileInstallState, b: ModProfileInstallState): Int {
                val compared = comparator.compare(a, b)
                // The installId decides only when the wrapped comparator returns 0, for example on
                // equal priorities, so equal keys still get a fixed order.
                return if (compared != 0) compared else compareValues(a.installId, b.installId)
            }
        }
