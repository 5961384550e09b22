/*
 * Collects the files one directory level below the content directory whose first byte marks them
 * as LZMA streams, skipping dot-named files.
 */
package app.jalmetra.workshop

import java.io.File

internal fun findLzmaFiles(workshopContentDir: File): List<File> {
        val lzmaFiles = mutableListOf<File>()
        // listFiles gives null for a missing or unreadable directory, which produces an empty
        // result.
        workshopContentDir.listFiles()?.forEach { workshopItemDir ->
            if (!workshopItemDir.isDirectory) return@forEach
            workshopItemDir.listFiles()?.forEach { file ->
                if (!file.isFile || file.name.startsWith(".")) return@forEach
                // 0x5D is the usual first (properties) byte of an LZMA stream
                val isLzma = file.inputStream().use { it.read() } == 0x5D
                if (isLzma) lzmaFiles.add(file)
            }
        }
        return lzmaFiles
    }
