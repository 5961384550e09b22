package app.jalmetra.ui.enums

/**
 * How the library shows its games. [UNDECIDED] means no layout has been chosen (or a theme's
 * choice was cleared).
 */
enum class PaneType {
    UNDECIDED,
    GRID_CAPSULE,
    GRID_HERO,
}
