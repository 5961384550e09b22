package app.jalmetra.steamcontroller

/** Draws a pad's radial or touch menu over the game while the finger is on the pad. */
interface ScMenuOverlay {
    fun showMenu(spec: ScMenuSpec)
    fun hideMenu()
}

/** One menu to draw: where it sits, its slots laid out [cols] × [rows] (a radial menu has one row), and the highlighted slot (-1 for none). */
data class ScMenuSpec(
    val location: ScMenuLocation,
    val slots: List<MenuSlot?>,
    val cols: Int,
    val rows: Int,
    val selected: Int = -1,
)

/** The on-screen keyboard that a SHOW_KEYBOARD binding opens, placed by [layout]. */
data class ScKeyboardSpec(val layout: ScOverlayLayout = ScOverlayLayout())
