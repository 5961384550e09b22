package app.jalmetra.html5.profile

import kotlinx.serialization.Serializable

/**
 * Per-`appId` patch overrides.
 */
@Serializable
data class PatchRegistry(
    val byAppId: Map<String, PatchOverrides> = emptyMap(),
)
