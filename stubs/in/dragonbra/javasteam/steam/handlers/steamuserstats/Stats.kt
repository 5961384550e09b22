// Stands in for JavaSteam's Stats, which the published 1.2.0 lacks: one stat of a game's user
// stats as the user-stats answer gives it.
package `in`.dragonbra.javasteam.steam.handlers.steamuserstats

/** The stat [statId] and its raw 32-bit value. */
class Stats(val statId: Int, val statValue: Int)
