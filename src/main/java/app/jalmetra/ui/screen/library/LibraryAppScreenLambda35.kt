/*
 * Holds the achievements list, earned count, rarity label, card size, stretch flag and a card-size
 * callback that takes a String. On invoke it forwards them, with the composer and p2, to
 * libraryAppScreenLambda35.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.runtime.Composer
import app.jalmetra.ui.data.Achievement

// Forwards the captured arguments, the composer and the passed flags to the composable body.
internal class LibraryAppScreenLambda35(
    private val achievements: List<Achievement>,
    private val earnedCount: Int,
    private val rarityLabel: String,
    private val cardSize: String,
    private val stretchToFill: Boolean,
    private val onCardSizeCycle: (String) -> Unit,
    private val `$$changed`: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // rarityLabel and cardSize are both Strings, so the compiler does not catch it if their
        // order differs from the body's parameters.
        libraryAppScreenLambda35(
            achievements,
            earnedCount,
            rarityLabel,
            cardSize,
            stretchToFill,
            onCardSizeCycle,
            `$$changed`,
            p1,
            p2,
        )
    }
}
