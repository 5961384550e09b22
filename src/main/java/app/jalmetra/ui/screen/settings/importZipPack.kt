/*
 * Thin wrapper that forwards a zip Uri to SoundPackManager.importZip.
 */
package app.jalmetra.ui.screen.settings

import android.net.Uri

import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun importZipPack(uri: Uri) = SoundPackManager.importZip(uri)
