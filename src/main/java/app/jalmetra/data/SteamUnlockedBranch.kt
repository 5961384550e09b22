/*
 * Room row holding one password per branch name within each app.
 */
package app.jalmetra.data

import androidx.room.Entity

@Entity(tableName = "steam_unlocked_branch", primaryKeys = ["appId", "branchName"])
data class SteamUnlockedBranch(
    val appId: Int,
    val branchName: String,
    val password: String,
)
