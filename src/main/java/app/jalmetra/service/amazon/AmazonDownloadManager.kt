package app.jalmetra.service.amazon

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Downloads and installs Amazon games and records the result through [AmazonManager].
 */
@Singleton
class AmazonDownloadManager @Inject constructor(
    private val amazonManager: AmazonManager,
)
