package app.jalmetra.service.gog.api

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The client of GOG's web API (builds, secure links, downlinks); manifests it fetches are read by
 * [GOGManifestParser].
 */
@Singleton
class GOGApiClient @Inject constructor(
    @ApplicationContext private val context: Context,
    private val manifestParser: GOGManifestParser,
)
