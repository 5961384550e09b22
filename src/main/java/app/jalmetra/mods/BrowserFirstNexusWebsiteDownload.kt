/*
 * Holds an app id together with a Nexus mod reference.
 */
package app.jalmetra.mods

data class BrowserFirstNexusWebsiteDownload(
    val appId: String,
    val reference: NexusModReference,
)
