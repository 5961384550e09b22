package app.jalmetra.ui.component.quickMenus

/** An installed ReShade effect: its shader path (what is stored and applied) and its display name. */
data class ReshadeEffect(val path: String, val name: String)
