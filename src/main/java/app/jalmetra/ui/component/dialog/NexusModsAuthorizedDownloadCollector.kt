/*
 * Adapts a flow of authorized website downloads to a handler held in Compose State. The state is
 * read on every emit, so each value goes to the latest handler even if it changed after collection
 * began, and emit suspends until that handler returns.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.State

import app.jalmetra.mods.AuthorizedNexusWebsiteDownload

import kotlinx.coroutines.flow.FlowCollector

internal class NexusModsAuthorizedDownloadCollector(
    private val currentReceiveAuthorizedDownload: State<suspend (AuthorizedNexusWebsiteDownload) -> Unit>,
) : FlowCollector<AuthorizedNexusWebsiteDownload> {
    override suspend fun emit(value: AuthorizedNexusWebsiteDownload) {
        currentReceiveAuthorizedDownload.value(value)
    }
}
