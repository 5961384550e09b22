package app.jalmetra.inputcontrols

/**
 * The parts of a controls profile that can be applied on their own: the on-screen elements, the
 * physical controller (stick tuning and button bindings) and the radial menus.
 */
enum class ControlProfileSection {
    ON_SCREEN,
    PHYSICAL,
    RADIAL,
}
