/*
 * Streams the starter theme's JSON, CSS and background image into a ZIP written through the
 * content resolver, with every file placed under one top-level folder.
 */
package app.jalmetra.theme

import android.net.Uri
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes the bundled starter theme to [destZip] as a ZIP. */
internal fun ThemeManager.exportStarterTheme(destZip: Uri) {
    val out = appContext.contentResolver.openOutputStream(destZip)
        ?: throw IOException("Cannot write the file")
    // Closing the ZIP stream through use also closes the resolver's output stream.
    ZipOutputStream(out).use { zos ->
        fun put(name: String, bytes: ByteArray) {
            zos.putNextEntry(ZipEntry("JalmeTra Starter/$name"))
            zos.write(bytes)
            zos.closeEntry()
        }
        put("theme.json", StarterTheme.themeJson.toByteArray(Charsets.UTF_8))
        put("theme.css", StarterTheme.themeCss.toByteArray(Charsets.UTF_8))
        put("background.png", starterImage())
    }
}
