/*
 * A UI bridge that ignores navigation, quick-menu and cursor calls, and always reports that no
 * menu is capturing.
 */
package app.jalmetra.steamcontroller

object NoOpScUiBridge : ScUiBridge {
    override fun nav(key: ScNavKey) = Unit
    override fun isMenuCapturing(): Boolean = false
    override fun openQuickMenu() = Unit
    override fun moveCursor(dx: Int, dy: Int) = Unit
    override fun cursorTap() = Unit
    override fun hideCursor() = Unit
}
