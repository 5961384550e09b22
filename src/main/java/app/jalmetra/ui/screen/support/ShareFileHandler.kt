/*
 * Function object that shares a given file using the context it was built with.
 */
package app.jalmetra.ui.screen.support

import android.content.Context

import java.io.File

internal class ShareFileHandler(
    private val context: Context,
) : (File) -> Unit {
    override fun invoke(f: File) = shareFile(context, f)
}
