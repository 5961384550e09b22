package app.jalmetra.service.download

import android.content.Context

/** Resumes the next download after a download has been removed. */
internal fun resumeNextDownloadAfterRemoval(context: Context) {
    // The application context is passed on, so it outlives the caller's context.
    GameDownloadService.resumeNextDownload(context.applicationContext)
}
