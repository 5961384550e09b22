/*
 * Forwards each emitted pair to the view model's ingest, the String first and the Posted value
 * second.
 */
package app.jalmetra.ui.screen.support

import app.jalmetra.api.SupportApi
import kotlinx.coroutines.flow.FlowCollector

internal class PostedIngestCollector(
    private val viewModel: SupportViewModel,
) : FlowCollector<Pair<String, SupportApi.Posted>> {
    override suspend fun emit(
        value: Pair<String, SupportApi.Posted>,
    ) {
        viewModel.ingest(value.first, value.second)
    }
}
