/*
 * Packages one profile application as a no-argument task that returns the resulting
 * ControlsProfile, so it can be passed as a block and run later.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.inputcontrols.ControlProfileSection
import app.jalmetra.inputcontrols.ControlProfileService
import com.caltania.container.Container
import com.caltania.inputcontrols.ControlsProfile
import com.caltania.inputcontrols.InputControlsManager

internal class ApplyProfileTask(
    private val context: Context,
    private val container: Container,
    private val manager: InputControlsManager,
    private val profile: ControlsProfile,
    private val sections: Set<ControlProfileSection>,
) : () -> ControlsProfile {
    /**
     * Only the chosen sections go to ControlProfileService.applyProfile, with profile as the
     * source. Its return value becomes the task's result, and any exception it throws passes on to
     * whoever invokes the task.
     */
    override fun invoke(): ControlsProfile = ControlProfileService.applyProfile(
        context = context,
        container = container,
        manager = manager,
        source = profile,
        sections = sections,
    )
}
