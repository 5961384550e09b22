/*
 * Models each stage of an upload, from listing entries through hashing and uploading to a final
 * success or failure.
 */
package app.jalmetra.ui.screen.support

internal sealed class UploadState {
    data object Listing : UploadState()
    data class Listed(val entries: Int) : UploadState()
    data class Hashing(val progress: Float) : UploadState()
    data class Uploading(val progress: Float) : UploadState()
    data object Uploaded : UploadState()
    data class Failed(val message: String) : UploadState()
}
