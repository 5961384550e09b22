/*
 * Callback passing its Boolean straight to the view model's setOutcome.
 */
package app.jalmetra.ui.screen.support

internal class SetOutcomeAction(
    private val viewModel: SupportViewModel,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { viewModel.setOutcome(it) }
}
