package app.jalmetra.ui.component.dialog

import androidx.compose.ui.graphics.Color

/**
 * A single card's content: title, accent, texts, benefits, tiles and
 * up to three actions ([primary] / [secondary] / [tertiary]).
 */
internal data class CardSpec(
    val title: String,
    val accent: OptimizeAccent,
    val subtitle: String? = null,
    /** What it does. */
    val body: String? = null,
    /** Optional status key/value. */
    val statusPill: Pair<String, Color>? = null,
    /** Whether this card shows the entitlement marker. */
    val showEntitlement: Boolean = false,
    val benefits: List<CardBenefit> = emptyList(),
    val tiles: List<CardTile> = emptyList(),
    val primary: CardAction,
    val secondary: CardAction? = null,
    val tertiary: CardAction? = null,
    /** Whether the card is drawn with the premium border. */
    val premiumBorder: Boolean = false,
)
