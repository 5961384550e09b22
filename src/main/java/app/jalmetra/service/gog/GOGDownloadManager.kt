package app.jalmetra.service.gog

import android.content.Context

import app.jalmetra.service.gog.api.GOGApiClient
import app.jalmetra.service.gog.api.GOGManifestParser

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Downloads and installs GOG games: resolves their builds through [GOGApiClient], reads their
 * manifests with [GOGManifestParser] and records the result through [GOGManager].
 */
@Singleton
class GOGDownloadManager @Inject constructor(
    private val apiClient: GOGApiClient,
    private val manifestParser: GOGManifestParser,
    private val gogManager: GOGManager,
    @ApplicationContext private val context: Context,
)
