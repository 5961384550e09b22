package app.jalmetra.service.epic

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Downloads and assembles Epic games from their chunks and records the result through
 * [EpicManager].
 */
@Singleton
class EpicDownloadManager @Inject constructor(
    private val epicManager: EpicManager,
    @ApplicationContext private val context: Context,
)
