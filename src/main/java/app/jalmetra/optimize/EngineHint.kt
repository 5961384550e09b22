package app.jalmetra.optimize

import java.io.File

/**
 * Layout-based game-engine detection: looks for the files and folders each engine leaves in a
 * game's install directory.
 */
object EngineHint {
    /** Fixed precedence when markers of several engines are found. */
    private val ORDER = listOf(
        "unreal", "unity", "source", "re_engine", "frostbite", "cryengine", "gamemaker", "godot", "idtech",
    )

    /** Unreal shipping build exe, e.g. Name-Win64-Shipping.exe. */
    private val SHIPPING_EXE = Regex("^.+-(Win64|WinGDK)-Shipping\\.exe$", RegexOption.IGNORE_CASE)
    /**
     * The lazy group 1 is the project name, e.g. "MyGame-Win64-Shipping.exe" gives "MyGame".
     */
    private val SHIPPING_PROJECT = Regex("^(.+?)-(Win64|WinGDK)-Shipping\\.exe$", RegexOption.IGNORE_CASE)
    /**
     * There is no IGNORE_CASE here because look() matches only lowercased file names.
     */
    private val CRY_DLL = Regex("^cry(system|engine|renderd3d1[12]|action|game)\\.dll$")
    private val PLATFORMS = listOf("Win64", "WinGDK")

    /**
     * Walks [dir] breadth-first, up to four levels deep and at most 500 directories, and returns
     * the highest-precedence engine whose markers were found, or null.
     */
    fun detect(dir: File?): String? {
        if (dir == null || !dir.isDirectory) return null
        val found = LinkedHashSet<String>()
        val levels = ArrayList<File>().apply { add(dir) }
        var budget = 500
        var depth = 0
        while (depth < 4 && levels.isNotEmpty() && budget > 0) {
            val next = ArrayList<File>()
            for (branch in levels) {
                // The budget counts listed directories across all levels and can stop a level
                // partway through.
                if (budget <= 0) break
                budget--
                val children = branch.listFiles() ?: continue
                look(branch, children, found)
                // Subdirectories are only queued while another level is still to be scanned.
                if (depth < 3) {
                    // Sorting makes the walk order, and so where the budget runs out, the same on
                    // every run.
                    next.addAll(children.filter { it.isDirectory }.sortedBy { it.name.lowercase() })
                }
            }
            levels.clear()
            levels.addAll(next)
            depth++
        }
        // ORDER alone settles which engine wins; the order in which markers were found plays no
        // part, so Unreal wins over any Unity markers found in the same tree.
        return ORDER.firstOrNull { it in found }
    }

    private fun look(dir: File, children: Array<File>, found: MutableSet<String>) {
        val files = children.filter { it.isFile }.map { it.name.lowercase() }
        val dirs = children.filter { it.isDirectory }
        val env = dir.name.lowercase()

        // ── Unreal: a *-Win64/WinGDK-Shipping.exe, or Engine/Binaries ──
        if (files.any { SHIPPING_EXE.matches(it) } || (env == "engine" && dirs.any { it.name.equals("Binaries", ignoreCase = true) })) {
            found += "unreal"
        }

        // ── Unity: UnityPlayer.dll or GameAssembly.dll, or a <Name>_Data folder ──
        if ("unityplayer.dll" in files || "gameassembly.dll" in files || dirs.any { it.name.endsWith("_Data", ignoreCase = true) }) {
            found += "unity"
        }

        // ── Source: hl2.exe, or engine.dll inside bin/ ──
        if ("hl2.exe" in files || (env == "bin" && "engine.dll" in files)) found += "source"

        // ── Godot: a .pck with an exe next to it ──
        if (files.any { it.endsWith(".pck") } && files.any { it.endsWith(".exe") }) {
            found += "godot"
        }

        // ── idTech: a *config.local file, or .resources files in base/ ──
        if (files.any { it.endsWith("config.local") && it.length > 12 }) found += "idtech"
        else if ("base" == env && files.any { it.endsWith(".resources") }) {
            found += "idtech"
        }

        // ── gamemaker: data.win ──
        if ("data.win" in files) found += "gamemaker"

        // ── RE Engine: re_chunk_000.pak ──
        if ("re_chunk_000.pak" in files) found += "re_engine"

        // ── Frostbite: initfs_win32 or layout.toc in data/ ──
        if ("data" == env && ("initfs_win32" in files || "layout.toc" in files)) found += "frostbite"

        // ── CryEngine: a Cry*.dll, or system.cfg next to a Bin64 folder ──
        if (files.any { CRY_DLL.matches(it) }) found += "cryengine"
        else if ("system.cfg" in files && dirs.isNotEmpty() &&
            dirs.any { it.name.equals("Bin64", ignoreCase = true) }
        ) {
            found += "cryengine"
        }
    }

    /**
     * Name of the Unreal project folder under [winDir]: among the first two directory levels, the
     * folder holding both Content/ and Binaries/ with the largest exe next to a shipping build.
     * Falls back to the name taken from a shipping exe.
     */
    fun unrealProject(winDir: File?): String? {
        if (winDir == null || !winDir.isDirectory) return null

        // Direct subdirectories and their subdirectories, at most 500 candidates.
        val roots = (subdirs(winDir).take(500) +
            subdirs(winDir).take(500).flatMap { subdirs(it) }).take(500)

        var best: File? = null
        var bestSize = -1L
        for (branch in roots) {
            // A folder named Engine is never a candidate, even with Content and Binaries inside.
            if (branch.name.equals("Engine", ignoreCase = true)) continue
            val sdk = subdirs(branch)
            if (sdk.isEmpty() || sdk.none { it.name.equals("Content", ignoreCase = true) }) continue
            val binaries = sdk.firstOrNull { it.name.equals("Binaries", ignoreCase = true) } ?: continue
            val size = largestExe(binaries) ?: continue
            // The strict comparison keeps the first of equal sizes in sorted order.
            if (size > bestSize) {
                bestSize = size
                best = branch
            }
        }
        // A blank folder name falls through to the shipping-exe search.
        best?.name?.take(128)?.takeIf { it.isNotBlank() }?.let { return it }
        return shippingExeProject(winDir)
    }

    /** Every subdirectory of [dir], sorted by name for stable tie-breaking at every depth. */
    private fun subdirs(dir: File): List<File> =
        dir.listFiles()?.filter { it.isDirectory }.orEmpty().sortedBy { it.name.lowercase() }

    /**
     * The biggest exe under Binaries/<platform>, or null if there's no Shipping build among them.
     */
    private fun largestExe(binaries: File): Long? {
        var shipping = false
        var largest = -1L
        for (platform in subdirs(binaries).filter { dir -> PLATFORMS.any { dir.name.equals(it, ignoreCase = true) } }) {
            val files = platform.listFiles() ?: continue
            for (exe in files.filter { it.isFile && it.name.endsWith(".exe", ignoreCase = true) }) {
                if (SHIPPING_EXE.matches(exe.name)) shipping = true
                largest = maxOf(largest, exe.length())
            }
        }
        // When shipping is true at least one exe was measured, so -1 is never returned.
        return largest.takeIf { shipping }
    }

    /**
     * Walks [winDir] breadth-first (six levels, at most 500 directories) for a
     * <Project>-Win64/WinGDK-Shipping.exe and returns the project name from it. The grandparent
     * folder's name is preferred when it matches that name ignoring case.
     */
    private fun shippingExeProject(winDir: File): String? {
        var level = listOf(winDir)
        var budget = 500
        repeat(6) {
            val next = ArrayList<File>()
            for (dir in level) {
                // The post-decrement lets exactly 500 directories be listed. Running out returns
                // null outright instead of just ending the walk.
                if (budget-- <= 0) return null
                val children = dir.listFiles() ?: continue
                val project = children.filter { it.isFile }.mapNotNull {
                    SHIPPING_PROJECT.find(it.name)?.groupValues?.get(1)
                }.minOrNull()
                if (project != null) {
                    // For Game/Binaries/Win64/Game-Win64-Shipping.exe the grandparent is "Game".
                    // Its own spelling is kept when it differs only in case.
                    val grandparent = dir.parentFile?.parentFile?.name
                    val name = if (grandparent != null && grandparent.equals(project, ignoreCase = true)) {
                        grandparent
                    } else {
                        project
                    }
                    return name.take(128)
                        .takeIf { it.isNotBlank() && !it.contains('/') && !it.contains('\\') }
                }
                next.addAll(children.filter { it.isDirectory }.sortedBy { it.name.lowercase() })
            }
            level = next
            if (level.isEmpty()) {
                return null
            }
        }
        return null
    }

    // ── Unity company / product name from <Name>_Data/app.info ──────────

    /**
     * Reads app.info from the <Name>_Data folders directly under [headerRoot] or one level below,
     * returning the first one that parses.
     */
    fun unityMeta(headerRoot: File?): Meta? {
        if (headerRoot == null || !headerRoot.isDirectory) return null
        val roots = headerRoot.listFiles()?.filter { it.isDirectory } ?: emptyList()
        // Data folders directly under headerRoot are tried before the nested ones.
        val dataFolders = roots.filter { it.name.endsWith("_Data", ignoreCase = true) } +
            roots.flatMap { root ->
                root.listFiles()?.filter { it.isDirectory && it.name.endsWith("_Data", ignoreCase = true) }.orEmpty()
            }
        for (folder in dataFolders) {
            // Empty files and files larger than 4096 bytes are skipped.
            val file = File(folder, "app.info").takeIf { it.isFile && it.length() in 1..4096 } ?: continue
            // An unreadable file moves on to the next folder instead of failing.
            val text = runCatching { file.readText() }.getOrNull() ?: continue
            val meta = parseAppInfo(text) ?: continue
            return meta
        }
        return null
    }

    /**
     * Company on the first line and product on the second, each trimmed and cut to 128 chars;
     * null when both are empty.
     */
    fun parseAppInfo(text: String): Meta? {
        val lines = text.lines().map { it.trim().take(128) }
        val company = lines.getOrNull(0)?.takeIf { it.isNotEmpty() }
        val product = lines.getOrNull(1)?.takeIf { it.isNotEmpty() }
        // A Meta may carry just one of the two names.
        return if (company != null || product != null) Meta(company, product) else null
    }

    data class Meta(val company: String?, val product: String?, val project: String? = null)
}
