/*
 * Holds one install's id and name together with its errors, keyed by string.
 */
package app.jalmetra.ui.component.dialog

data class PlacementApplyFailure(
    val installId: String,
    val installName: String,
    val errors: Map<String, String>,
)
