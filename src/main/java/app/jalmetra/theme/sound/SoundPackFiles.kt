package app.jalmetra.theme.sound

import app.jalmetra.theme.ThemeZip
import java.io.File
import java.io.IOException

/**
 * The files of a sound pack before it is installed: unpacking its zip safely, checking that the
 * unpacked folder is a pack, and the folder name (id) a pack gets from its name.
 */
object SoundPackFiles {
    /**
     * Unpacks [zip] into [dir] and returns the pack folder: [dir] itself when `pack.json` lies at
     * the top, else the single folder that holds it. Throws [IOException] for an unsafe zip or one
     * without a pack.
     */
    fun unpack(zip: File, dir: File): File {
        ThemeZip.extract(zip, dir)
        if (File(dir, SoundPackManifest.FILE).isFile) return dir
        // Zips made by hand often wrap the pack in one folder (macOS adds __MACOSX beside it).
        val folders = dir.listFiles()?.filter { it.isDirectory && it.name != "__MACOSX" }.orEmpty()
        return folders.singleOrNull()?.takeIf { File(it, SoundPackManifest.FILE).isFile }
            ?: throw IOException("No ${SoundPackManifest.FILE} in the zip")
    }

    /** The manifest of the pack in [dir]; throws [IOException] when it has none or resolves no sound. */
    fun validate(dir: File): SoundPackManifest {
        val manifest = SoundPackManifest.load(dir)
        if (SteamSounds.soundCount(dir, manifest) == 0) throw IOException("Pack ${manifest.name} has no sounds")
        return manifest
    }

    /**
     * A folder name for a pack called [name]: characters other than letters, digits and `._-`
     * become `_`, at most 80 characters; a hidden or empty result gets a `pack` prefix.
     */
    fun packId(name: String): String {
        val safe = name.trim()
            .map { if (it.isLetterOrDigit() || it in "._-") it else '_' }
            .joinToString("")
            .take(80)
        return if (safe.isEmpty() || safe.startsWith(".")) "pack$safe" else safe
    }
}
