package app.jalmetra.service.epic

import android.content.Context
import app.jalmetra.data.EpicGame
import app.jalmetra.utils.ContainerUtils

/**
 * Deletes the container associated with the given game.
 */
fun EpicService.Companion.deleteGameContainer(context: Context, game: EpicGame) {
    // The container ID is the game id with a prefix, e.g. id 42 gives "EPIC_42".
    ContainerUtils.deleteContainer(context, "EPIC_${game.id}")
}
