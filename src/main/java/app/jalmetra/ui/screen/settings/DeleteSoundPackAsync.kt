/*
 * Suspending wrapper that asks SoundPackManager to delete a sound pack, passing only its id.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.InstalledSoundPack
import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun deleteSoundPackAsync(target: InstalledSoundPack) {
    SoundPackManager.delete(target.id)
}
