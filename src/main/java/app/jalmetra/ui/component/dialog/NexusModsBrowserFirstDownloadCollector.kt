/*
 * Forwards each browser-first website download from a flow to the handler currently held in
 * Compose State. The state is read again on every emit, so the newest handler gets each value, and
 * collection waits for the handler to finish.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.State

import app.jalmetra.mods.BrowserFirstNexusWebsiteDownload

import kotlinx.coroutines.flow.FlowCollector

internal class NexusModsBrowserFirstDownloadCollector(
    private val currentReceiveBrowserFirstDownload: State<suspend (BrowserFirstNexusWebsiteDownload) -> Unit>,
) : FlowCollector<BrowserFirstNexusWebsiteDownload> {
    override suspend fun emit(value: BrowserFirstNexusWebsiteDownload) {
        currentReceiveBrowserFirstDownload.value(value)
    }
}
