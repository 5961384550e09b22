/*
 * Pairs a profile, which may be null, with an initial name string.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModProfile

data class PendingProfileNameEdit(
    val profile: ModProfile?,
    val initialName: String,
)
