/*
 * Previewing a pack just makes it the active pack through SoundPackManager.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.InstalledSoundPack
import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun previewPack(pack: InstalledSoundPack) {
    SoundPackManager.setActivePack(pack.id)
}
