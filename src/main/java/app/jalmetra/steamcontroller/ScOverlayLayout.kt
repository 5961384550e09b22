package app.jalmetra.steamcontroller

import kotlin.ranges.coerceIn

// ── ScOverlayLayout — controls-canvas layout state ────────────────────────────
// scale = zoom multiplier; cx/cy = centre of overlay as screen fraction (0–1).
// clamped() keeps the values within usable bounds.
data class ScOverlayLayout(
    val scale: Float = 0.70f,
    val cx:    Float = 0.50f,
    val cy:    Float = 0.50f,
) {
    /**
     * Returns a new layout and leaves this one unchanged; e.g. scale 2.5 becomes 2.0 and cx 0.0
     * becomes 0.05.
     */
    fun clamped() = copy(
        scale = scale.coerceIn(0.30f, 2.0f),
        cx    = cx.coerceIn(0.05f, 0.95f),
        cy    = cy.coerceIn(0.05f, 0.95f),
    )
}
