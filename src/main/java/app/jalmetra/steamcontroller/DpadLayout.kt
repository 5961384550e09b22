package app.jalmetra.steamcontroller

/** How a pad in d-pad mode splits into directions: four wedges, or eight with diagonals pressing two. */
enum class DpadLayout {
    FOUR_WAY,
    EIGHT_WAY,
}
