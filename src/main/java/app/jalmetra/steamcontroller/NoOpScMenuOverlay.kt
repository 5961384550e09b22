/*
 * A menu overlay whose showMenu and hideMenu calls do nothing.
 */
package app.jalmetra.steamcontroller

object NoOpScMenuOverlay : ScMenuOverlay {
    override fun showMenu(spec: ScMenuSpec) = Unit
    override fun hideMenu() = Unit
}
