package app.jalmetra.theme

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Folder -> ThemeUnit -> [SourceSheet].
 *
 *   • inject entries are kept only when relevant; a file entry must be a safe path
 *     inside the theme folder, an inline css entry is parsed directly;
 *   • every accepted sheet is paired with asset and font resolvers rooted at the
 *     folder of the file it came from, so relative url()/src() resolve correctly;
 *   • remote @imports of a sheet are fetched through ThemeAssets and added after it;
 *     an import that can't be fetched or parsed is skipped;
 *   • dependencies resolve by name against a catalogue the caller supplies, depth
 *     limited and cycle safe; a missing dependency lands in the missing list.
 *
 * Parsed files are cached by (absolutePath, lastModified, length).
 */
object ThemeLoader {

    /**
     * Modification time and length are stored so that an edited file misses the cache and is
     * parsed again.
     */
    private class Cached(val modified: Long, val length: Long, val sheet: CssSheet)

    /**
     * Keyed by absolute path. Two threads may parse the same file at once, and the later write
     * wins.
     */
    private val parsed = ConcurrentHashMap<String, Cached>()

    fun clearCache() = parsed.clear()

    /** `theme.json` or a bare `theme.css` makes a folder a theme. */
    fun isThemeFolder(dir: File): Boolean =
        File(dir, "theme.json").isFile || File(dir, "theme.css").isFile

    /**
     * A theme.json if present, else a synthesized css-only manifest. Throws on an
     * oversized or unparseable theme.json, or when the folder has neither file.
     */
    fun loadManifest(dir: File): DeckyThemeManifest {
        val json = File(dir, "theme.json")
        if (json.isFile) {
            // 1 MiB limit
            require(json.length() <= 1048576L) { "theme.json is too large" }
            return DeckyThemeManifest.parse(json.readText())
        }
        require(File(dir, "theme.css").isFile) { "Folder has no theme.json or theme.css" }
        return DeckyThemeManifest.cssOnly(dir.name)
    }

    /** Parsed CssSheet for a file, cached. Null on read failure, a missing or an oversized file. */
    fun parseFile(f: File): CssSheet? {
        // 4 MiB limit
        if (!f.isFile || f.length() > 4194304L) return null
        val key = f.absolutePath
        val cached = parsed[key]
        // Both values must match. A rewrite that changes either one forces a fresh parse.
        if (cached != null && cached.modified == f.lastModified() && cached.length == f.length()) {
            return cached.sheet
        }
        // A read failure returns null and leaves the cached entry in place, so the next call reads
        // the file again.
        val sheet = try {
            CssParser.parse(f.readText())
        } catch (e: IOException) {
            return null
        }
        parsed[key] = Cached(f.lastModified(), f.length(), sheet)
        return sheet
    }

    /**
     * The ordered, relevant SourceSheet list for a unit: each injected sheet with an
     * asset resolver rooted at its own folder, then any remote @imports it declares.
     * An unsafe path skips only that inject entry.
     */
    internal fun sheets(unit: ThemeUnit, assets: ThemeAssets): List<SourceSheet> {
        val out = ArrayList<SourceSheet>()
        val user = unit.folder

        // Entries are processed in manifest order, and the output keeps that order.
        for (entry in unit.manifest.injects(unit.values)) {
            if (!entry.relevant) continue
            when {
                entry.file != null -> {
                    // Accept only a safe relative path whose canonical form lies
                    // inside the theme folder.
                    if (!DeckyThemeManifest.isSafeRelative(entry.file)) continue
                    val file = File(user, entry.file)
                    val canonical = ThemeAssets.canonical(file) ?: continue
                    val userCanonical = ThemeAssets.canonical(user) ?: continue
                    // The separator is appended so a sibling such as "/themes/ab" can't pass for
                    // "/themes/a", and the folder itself is rejected.
                    if (!canonical.startsWith(userCanonical + File.separator)) continue
                    val sheet = parseFile(file) ?: continue
                    // url()/src() in an injected file resolve relative to THAT file.
                    val subPath = entry.file.replace('\\', '/').substringBeforeLast('/', "")
                    out.add(SourceSheet(
                        sheet = sheet,
                        resolveUrl = { assets.resolve(it, user, subPath) },
                        resolveFont = { assets.resolveFont(it, user, subPath) },
                    ))
                    // Imports follow directly after the sheet that declares them, so they keep its
                    // place in the order.
                    addRemoteImports(sheet, user, assets, out)
                }
                entry.css != null -> {
                    // Inline css has no file of its own, so its resolvers get an empty subPath.
                    val sheet = CssParser.parse(entry.css)
                    out.add(SourceSheet(
                        sheet = sheet,
                        resolveUrl = { assets.resolve(it, user, "") },
                        resolveFont = { assets.resolveFont(it, user, "") },
                    ))
                    addRemoteImports(sheet, user, assets, out)
                }
            }
        }
        return out
    }

    /** Appends the remote @import targets of [sheet]; they get no asset resolver. */
    private fun addRemoteImports(sheet: CssSheet, user: File, assets: ThemeAssets, out: MutableList<SourceSheet>) {
        // Imports that importUrl does not map to a remote URL are dropped.
        val urls = sheet.imports.mapNotNull { RemoteFonts.importUrl(it) }
        for (url in urls) {
            val cached = assets.remoteImport(url, user) ?: continue
            val importedSheet = parseFile(cached) ?: continue
            // url() references in an imported sheet always resolve to null. Fonts still resolve
            // against the theme folder.
            out.add(SourceSheet(
                sheet = importedSheet,
                resolveUrl = { null },
                resolveFont = { assets.resolveFont(it, user, "") },
            ))
        }
    }

    /**
     * Resolve a unit's dependency chain through [findByName]. Returns the units in load
     * order (dependencies before the units that need them) and the names that could
     * not be found (deduplicated, in encounter order).
     */
    fun withDependencies(
        unit: ThemeUnit,
        findByName: (String) -> ThemeUnit?,
    ): Pair<List<ThemeUnit>, List<String>> {
        val missing = ArrayList<String>()
        val resolved = ArrayList<ThemeUnit>()
        visit(
            visited = HashSet(),
            findByName = findByName,
            resolved = resolved,
            missing = missing,
            unit = unit,
            depth = 0,
        )
        return resolved to missing
    }

    /**
     * Units deeper than depth 8 are dropped silently and are not recorded as missing.
     */
    private fun visit(
        visited: HashSet<String>,
        findByName: (String) -> ThemeUnit?,
        resolved: ArrayList<ThemeUnit>,
        missing: ArrayList<String>,
        unit: ThemeUnit,
        depth: Int,
    ) {
        // Depth guard; cycles are broken by the visited set.
        if (depth > 8) return
        // A unit reached twice is resolved only once, at its first position.
        if (!visited.add(unit.folder.absolutePath)) return
        for ((name, choice) in unit.manifest.dependencies) {
            val dep = findByName(name)
            if (dep == null) {
                if (name !in missing) missing.add(name)
                continue
            }
            // Apply the requested choices to the dependency and recurse.
            val pinned = dep.copy(values = dep.values.copy(choices = dep.values.choices + choice))
            visit(visited, findByName, resolved, missing, pinned, depth + 1)
        }
        // Post-order: dependencies are added first, and the starting unit is always added last.
        resolved.add(unit)
    }
}
