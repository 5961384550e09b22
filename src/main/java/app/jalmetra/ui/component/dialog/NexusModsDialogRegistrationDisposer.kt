/*
 * Lets a DisposableEffect undo an nxm receiver registration when the effect leaves composition.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.DisposableEffectResult

import app.jalmetra.mods.NexusNxmReceiverRegistration

internal class NexusModsDialogRegistrationDisposer(
                private val registration: NexusNxmReceiverRegistration?,
            ) : DisposableEffectResult {
                override fun dispose() {
                    // A null registration makes dispose do nothing.
                    registration?.unregister()
                }
            }
