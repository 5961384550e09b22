/*
 * Orders profile install states from highest priority to lowest.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModProfileInstallState

import kotlin.comparisons.compareValues

internal class PriorityDescendingComparator : Comparator<ModProfileInstallState> {
            /**
             * The arguments to compareValues are swapped, so priority 5 sorts before priority 2.
             */
            override fun compare(a: ModProfileInstallState, b: ModProfileInstallState): Int = compareValues(b.priority, a.priority)
        }
