package app.jalmetra.ui.model

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.gog.GogRecCard
import app.jalmetra.data.gog.GogSeedCollector
import app.jalmetra.data.gog.RecommendedGame
import app.jalmetra.data.gog.getDailyHeroPick
import app.jalmetra.data.gog.getRecommendations
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.ui.screen.library.components.LibraryArtwork
import app.jalmetra.ui.screen.library.components.libraryArtwork

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import java.time.LocalDate

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * The view model of the GOG recommendations: games to suggest, weighed against what the library
 * already holds and what was played, and the day's hero pick among them. A failed answer keeps
 * what was shown before.
 */
@HiltViewModel
class GogRecommendationsViewModel @Inject constructor(
    private val libraryPlayHistoryDao: LibraryPlayHistoryDao,
    private val gogGameDao: GOGGameDao,
    private val epicGameDao: EpicGameDao,
    private val amazonGameDao: AmazonGameDao,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    /** The day's [hero] and the other recommended [cards], best first. */
    data class RecommendationsState(val hero: RecommendedGame? = null, val cards: List<GogRecCard> = emptyList())

    private val _state = MutableStateFlow(RecommendationsState())
    val state: StateFlow<RecommendationsState> = _state.asStateFlow()

    init {
        load(forceRefresh = false)
    }

    /** Builds the recommendations for the games owned now; [forceRefresh] skips the day's kept answer. */
    fun load(forceRefresh: Boolean) {
        viewModelScope.launch {
            runCatching {
                val owned = GogSeedCollector.collect(context, libraryPlayHistoryDao, gogGameDao, epicGameDao, amazonGameDao)
                val daySeed = LocalDate.now().toEpochDay()
                val cards = getRecommendations(forceRefresh, context, owned, daySeed, USER_ID)
                val hero = if (cards.isEmpty()) null else getDailyHeroPick(context, owned, USER_ID, daySeed)
                RecommendationsState(hero, cards.filter { it.productId != hero?.productId })
            }.onSuccess { recommendations ->
                if (recommendations.hero != null || recommendations.cards.isNotEmpty()) _state.value = recommendations
            }.onFailure { Timber.w(it, "GOG recommendations failed") }
        }
    }

    /** The store page of the recommendation with [appId]; null for a game that is no recommendation. */
    fun storeUrlOf(appId: String): String? {
        val id = GameSource.GOG.idOf(appId).toLongOrNull() ?: return null
        val current = _state.value
        return current.hero?.takeIf { it.productId == id }?.storeUrl ?: current.cards.firstOrNull { it.productId == id }?.storeUrl
    }

    private companion object {
        /** No GOG account is asked for: the recommendations are the store's general ones. */
        const val USER_ID = ""
    }
}

/** The hero pick as the first library card of the shelf, its slot marked "hero". */
fun RecommendedGame.toLibraryItem(): LibraryItem {
    val appId = "GOG_$productId"
    libraryArtwork[appId] = LibraryArtwork(coverUrl, backgroundUrl, coverUrl)
    return LibraryItem(appId, title, GameSource.GOG, isRecommended = true, recPrice = price, recSource = "hero")
}

/** A recommendation as a store card of the library, with its price. */
fun GogRecCard.toLibraryItem(): LibraryItem {
    val appId = "GOG_$productId"
    libraryArtwork[appId] = LibraryArtwork(imageUrl, imageUrl, imageUrl)
    return LibraryItem(appId, title, GameSource.GOG, isRecommended = true, recPrice = price, recStoreCard = true, recSource = "gog")
}
