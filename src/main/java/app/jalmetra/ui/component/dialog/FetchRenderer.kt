/*
 * Returns the GPU renderer string trimmed, or an empty string if the lookup throws or gives null.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import com.caltania.core.GPUInformation

internal suspend fun fetchRenderer(context: Context): String {
    return runCatching { GPUInformation.getRenderer(context) }
        .getOrNull()
        .orEmpty()
        .trim()
}
