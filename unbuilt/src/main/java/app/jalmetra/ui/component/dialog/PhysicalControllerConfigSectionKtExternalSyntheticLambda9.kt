/*
 * Captures fourteen values, among them a StickTuningState, two lists and a one-argument function,
 * and replays them into invokeLambda9 whenever this is invoked with a Composer.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer

class PhysicalControllerConfigSectionKtExternalSyntheticLambda9(
    val `f$0`: String,
    val `f$1`: String,
    val `f$2`: String,
    val `f$3`: String,
    val `f$4`: String,
    val `f$5`: StickTuningState,
    val `f$6`: String,
    val `f$7`: String,
    val `f$8`: String,
    val `f$9`: List<*>,
    val `f$10`: List<*>,
    val `f$11`: Function1<*, *>,
    val `f$12`: Int,
    val `f$13`: Int) : Function2<Composer, Int, Any?> {
    final override fun invoke(composer: Composer, changed: Int): Any? {
        // Arguments go in field order f$0 through f$13, then composer and changed, so reordering
        // constructor fields shifts every argument.
        return invokeLambda9(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, composer, changed)
    }
}
