/*
 * Renders a lazy-list item that shows the current load error with a retry action. The fifteen
 * constructor values go unchanged into a LoadMoreRef2, whose invoke forwards them to loadMore, so
 * retry receives the live state holders rather than copies of their values.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.jalmetra.api.CommunityConfigDevice
import app.jalmetra.api.CommunityConfigRun
import app.jalmetra.api.CommunityConfigService
import app.jalmetra.api.CommunityConfigSort
import app.jalmetra.api.CommunityGame
import kotlinx.coroutines.CoroutineScope

/** List item showing the load error, with a retry that loads more. */
internal class ErrorItemContent(
    private val resolvedGame: MutableState<CommunityGame?>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val requestGeneration: MutableIntState,
    private val sort: MutableState<CommunityConfigSort>,
    private val hardwareScope: MutableState<CommunityHardwareScope>,
    private val detectedGpu: MutableState<String>,
    private val detectedDevices: MutableState<List<CommunityConfigDevice>>,
    private val currentPage: MutableIntState,
    private val scope: CoroutineScope,
    private val errorMessage: MutableState<String?>,
    private val service: CommunityConfigService,
    private val runs: MutableState<List<CommunityConfigRun>>,
    private val total: MutableIntState,
    private val context: Context,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Keyed on every holder and dependency, so the same callback object survives recomposition
        // and is rebuilt only when a reference is swapped; changes inside the holders do not
        // rebuild it.
        val onRetry = remember(resolvedGame, loadingMore, hasMore, requestGeneration, sort, hardwareScope, detectedGpu, detectedDevices, currentPage, scope, errorMessage, service, runs, total, context) {
            LoadMoreRef2(scope, resolvedGame, loadingMore, hasMore, requestGeneration, sort, hardwareScope, detectedGpu, detectedDevices, currentPage, service, context, errorMessage, runs, total)
        }
        // Reading errorMessage.value here makes the item recompose when the message changes; a
        // null message becomes an empty string.
        CommunityConfigError(errorMessage.value ?: "", onRetry, Modifier.fillMaxWidth())
    }
}
