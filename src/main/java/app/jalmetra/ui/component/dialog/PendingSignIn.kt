/*
 * Holds a device sign-in start, a deadline, and an interval in milliseconds.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.api.AccountApi

internal data class PendingSignIn(
    val start: AccountApi.DeviceStart,
    val deadline: Long,
    val intervalMs: Long
)
