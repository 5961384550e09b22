/*
 * Wraps the manager's check in a function object so it can serve as a File predicate.
 */
package app.jalmetra.workshop

import java.io.File

internal class IsGeneratedSteamSettingsDirFilter(private val manager: WorkshopManager) : (File) -> Boolean {
    override fun invoke(dir: File) = manager.isGeneratedSteamSettingsDir(dir)
}
