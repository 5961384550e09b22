/*
 * Suspending wrapper that passes the music switch's checked value to SoundPackManager.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun setMusicEnabledAsync(checked: Boolean) {
    SoundPackManager.setMusicEnabled(checked)
}
