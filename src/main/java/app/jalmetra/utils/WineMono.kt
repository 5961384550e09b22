package app.jalmetra.utils

import com.caltania.container.Container
import com.caltania.core.WineRegistryEditor

import java.io.File

/**
 * Wine Mono, Wine's stand-in for the .NET Framework. It registers itself as an installed
 * .NET Framework 4, which makes Microsoft's installer stop at once; [unregister] takes those
 * records away so that the real framework installs.
 */
object WineMono {
    private val RECORDS = listOf(
        "Software\\Microsoft\\NET Framework Setup\\NDP\\v4",
        "Software\\Wow6432Node\\Microsoft\\NET Framework Setup\\NDP\\v4",
    )

    /** Removes Wine Mono's framework records from the prefix's system.reg; true when there were any. */
    fun unregister(container: Container, wineDir: File): Boolean {
        val system = File(wineDir, "system.reg")
        if (!system.isFile) return false
        return WineRegistryEditor(system).use { registry ->
            RECORDS.count { key ->
                val present = registry.getStringValue("$key\\Full", "Version") != null
                if (present) registry.removeKey(key, true)
                present
            } > 0
        }
    }
}
