/*
 * Holds one entry of an archive listing; sizeBytes defaults to zero.
 */
package app.jalmetra.ui.component.dialog

data class ArchiveBrowserItem(
    val name: String,
    val path: String,
    val directory: Boolean,
    val sizeBytes: Long = 0L,
)
