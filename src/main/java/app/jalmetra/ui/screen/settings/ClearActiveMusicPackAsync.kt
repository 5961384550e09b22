/*
 * Suspends while SoundPackManager sets the active music pack to null.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun clearActiveMusicPackAsync() {
    SoundPackManager.setActiveMusicPack(null)
}
