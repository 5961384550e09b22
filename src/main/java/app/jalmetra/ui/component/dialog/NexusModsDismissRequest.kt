/*
 * Packs the context, dismiss callback and collection-import flag into a function object. Every
 * invocation calls requestDialogDismiss with those same three values.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context

import androidx.compose.runtime.MutableState

internal class NexusModsDismissRequest(
    private val context: Context,
    private val onDismissRequest: () -> Unit,
    private val collectionImportRunning: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestDialogDismiss(context, onDismissRequest, collectionImportRunning)
    }
}
