// Stands in for JavaSteam's AchievementBlocks, which the published 1.2.0 lacks: one block of a
// game's achievements as the user-stats answer gives it, with each achievement's unlock time.
package `in`.dragonbra.javasteam.steam.handlers.steamuserstats

/** Achievements of block [achievementId]; [unlockTime] holds one epoch-second time a bit (0 when locked). */
class AchievementBlocks(val achievementId: Int, val unlockTime: List<Int>)
