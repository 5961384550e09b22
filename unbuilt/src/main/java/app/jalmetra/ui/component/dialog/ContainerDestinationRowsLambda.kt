/*
 * Wraps the arguments of containerDestinationRows in a (LazyListScope) -> Unit value that a lazy
 * list can take as its content builder. Each invoke forwards the stored destinations, the state
 * holders and the enabled flag, with the receiving scope passed last.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class ContainerDestinationRowsLambda : (LazyListScope) -> Unit {
    private val destinations: List<Any?>
    private val selectedDestination: MutableState<Any?>
    private val query: MutableState<Any?>
    private val showHidden: MutableState<Any?>
    /**
     * Fixed when the object is built; a different enabled value needs a new instance.
     */
    private val enabled: Boolean
    private val selectedRoot: MutableState<Any?>

    constructor(
        destinations: List<Any?>,
        selectedDestination: MutableState<Any?>,
        query: MutableState<Any?>,
        showHidden: MutableState<Any?>,
        enabled: Boolean,
        selectedRoot: MutableState<Any?>,
    ) {
        this.destinations = destinations
        this.selectedDestination = selectedDestination
        this.query = query
        this.showHidden = showHidden
        this.enabled = enabled
        this.selectedRoot = selectedRoot
    }

    override fun invoke(scope: LazyListScope) {
        containerDestinationRows(destinations, selectedDestination, query, showHidden, enabled, selectedRoot, scope)
    }
}
