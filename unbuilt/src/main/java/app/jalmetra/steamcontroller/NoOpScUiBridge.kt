package app.jalmetra.steamcontroller

/**
 * Bridge that ignores every call; isMenuCapturing always reports false.
 */
object NoOpScUiBridge : ScUiBridge {
    override fun nav(key: ScNavKey) = Unit
    override fun isMenuCapturing(): Boolean = false
    override fun openQuickMenu() = Unit
}
