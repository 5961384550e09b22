package app.jalmetra.mods

/**
 * Pairs a pending Nexus website download with the mod reference it has been authorized for.
 */
internal data class AuthorizedNexusWebsiteDownload(
    val pending: PendingNexusWebsiteDownload,
    val reference: NexusModReference,
)
