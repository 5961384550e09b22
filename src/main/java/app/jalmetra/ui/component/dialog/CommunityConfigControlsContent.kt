/*
 * Bundles the sort and hardware-filter state with their change callbacks so a slot that supplies a
 * Modifier can draw both controls. Each call emits the sort control first and the hardware control
 * second.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.jalmetra.api.CommunityConfigSort

/**
 * Content slot of the community config controls. Renders the sort and hardware
 * filters, each with the modifier handed in by the slot.
 */
internal class CommunityConfigControlsContent(
    private val sort: CommunityConfigSort,
    private val enabled: Boolean,
    private val onSortChange: (CommunityConfigSort) -> Unit,
    private val hardwareScope: CommunityHardwareScope,
    private val deviceAvailable: Boolean,
    private val gpuAvailable: Boolean,
    private val onHardwareScopeChange: (CommunityHardwareScope) -> Unit,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        CommunitySortControl(
            sort,
            enabled,
            onSortChange,
            modifier,
        )
        // Both controls get the same modifier and the same enabled flag, so disabling the dialog
        // locks them together, while device and GPU availability stay separate inputs here.
        CommunityHardwareControl(
            hardwareScope,
            deviceAvailable,
            gpuAvailable,
            enabled,
            onHardwareScopeChange,
            modifier,
        )
    }
}
