/*
 * Stores a PhysicalPresetTarget, three lists, a map and a no-argument function, and forwards them
 * to invokePresetsLambda12 on each invoke.
 */
package app.jalmetra.ui.component.dialog

class PhysicalControllerConfigSectionKtPhysicalControlPresets2ExternalSyntheticLambda1(
    val `f$0`: PhysicalPresetTarget,
    val `f$1`: List<*>,
    val `f$2`: List<*>,
    val `f$3`: List<*>,
    val `f$4`: Map<*, *>,
    val `f$5`: Function0<*>) : Function0<Any?> {
    final override fun invoke(): Any? {
        // The call's result is returned unchanged.
        return invokePresetsLambda12(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`)
    }
}
