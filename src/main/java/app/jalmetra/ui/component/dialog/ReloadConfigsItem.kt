/*
 * Shows a centered button below the community config list that starts a LoadMoreRef3 action. That
 * action is built from the dialog's shared state holders (game, paging flags, generation counter,
 * sort, hardware filters, detected GPU and devices, page, error, runs and total), plus the
 * service, coroutine scope and context. So whatever it does, it reads and writes the same state
 * the dialog renders. The button is disabled while loadingMore is true, and RetryButtonContent
 * draws its content from that same flag.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.jalmetra.api.CommunityConfigDevice
import app.jalmetra.api.CommunityConfigRun
import app.jalmetra.api.CommunityConfigService
import app.jalmetra.api.CommunityConfigSort
import app.jalmetra.api.CommunityGame
import app.jalmetra.ui.component.RingButton
import kotlinx.coroutines.CoroutineScope

/**
 * Every constructor argument is handed unchanged to the click action; the item itself reads only
 * loadingMore.
 */
internal class ReloadConfigsItem(
    private val resolvedGame: MutableState<CommunityGame?>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val requestGeneration: MutableIntState,
    private val sort: MutableState<CommunityConfigSort>,
    private val hardwareScope: MutableState<CommunityHardwareScope>,
    private val detectedGpu: MutableState<String>,
    private val detectedDevices: MutableState<List<CommunityConfigDevice>>,
    private val currentPage: MutableIntState,
    private val coroutineScope: CoroutineScope,
    private val errorMessage: MutableState<String?>,
    private val service: CommunityConfigService,
    private val runs: MutableState<List<CommunityConfigRun>>,
    private val total: MutableIntState,
    private val context: Context,
) {
    /**
     * The remember keys are the state holder objects, not their current values. So changing a
     * value such as sort or currentPage does not rebuild the click handler; only swapping a
     * holder, the scope, the service or the context does.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The click handler is remembered as a function and only runs when the button is pressed.
            RingButton(onClick = remember(resolvedGame, loadingMore, hasMore, requestGeneration, sort, hardwareScope, detectedGpu, detectedDevices, currentPage, coroutineScope, errorMessage, service, runs, total, context) { LoadMoreRef3(coroutineScope, resolvedGame, loadingMore, hasMore, requestGeneration, sort, hardwareScope, detectedGpu, detectedDevices, currentPage, service, context, errorMessage, runs, total) }, enabled = !loadingMore.value, content = { with(RetryButtonContent(loadingMore)) { invoke() } })
        }
    }
}
