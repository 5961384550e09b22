package app.jalmetra.service.gog.api

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Reads GOG build manifests (depots, files, chunks) for [GOGApiClient] and the GOG download
 * manager. It holds no state, so one instance serves both.
 */
@Singleton
class GOGManifestParser @Inject constructor()
