/*
 * A keyboard overlay whose show and hide calls do nothing.
 */
package app.jalmetra.steamcontroller

object NoOpScKeyboardOverlay : ScKeyboardOverlay {
    override fun show(spec: ScKeyboardSpec) = Unit
    override fun hide() = Unit
}
