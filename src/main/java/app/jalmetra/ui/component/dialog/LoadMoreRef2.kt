/*
 * Turns loadMore into a no-argument Function0<Unit>; ErrorItemContent builds one of these as its
 * retry callback. It keeps the scope, service, context and twelve Compose state holders, and each
 * invoke forwards all fifteen. Since the holders themselves are stored, each call reads their
 * current values rather than those present when the object was made.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.jalmetra.api.CommunityConfigDevice
import app.jalmetra.api.CommunityConfigRun
import app.jalmetra.api.CommunityConfigService
import app.jalmetra.api.CommunityConfigSort
import app.jalmetra.api.CommunityGame
import kotlinx.coroutines.CoroutineScope

/** Method reference to loadMore. */
internal class LoadMoreRef2(
    private val scope: CoroutineScope,
    private val resolvedGame: MutableState<CommunityGame?>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val requestGeneration: MutableIntState,
    private val sort: MutableState<CommunityConfigSort>,
    private val hardwareScope: MutableState<CommunityHardwareScope>,
    private val detectedGpu: MutableState<String>,
    private val detectedDevices: MutableState<List<CommunityConfigDevice>>,
    private val currentPage: MutableIntState,
    private val service: CommunityConfigService,
    private val context: Context,
    private val errorMessage: MutableState<String?>,
    private val runs: MutableState<List<CommunityConfigRun>>,
    private val total: MutableIntState,
) : Function0<Unit> {
    /**
     * The order must match loadMore's parameter list; several arguments share
     * MutableState<Boolean> or MutableIntState types, so a mix-up would still compile.
     */
    override operator fun invoke(): Unit = loadMore(scope, resolvedGame, loadingMore, hasMore, requestGeneration, sort, hardwareScope, detectedGpu, detectedDevices, currentPage, service, context, errorMessage, runs, total)
}
