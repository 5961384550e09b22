package app.jalmetra.theme

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.RegexOption
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the shareable theme zip for a [ThemeSpec]: theme.json,
 * theme.css and the spec's asset files at the zip root.
 */
internal object CommunityThemePackage {

    /** Extensions accepted for font and image assets. */
    private val FONT_EXT = setOf("ttf", "otf")
    private val IMAGE_EXT = setOf("png", "jpg", "jpeg", "webp")

    /** A css `url(...)` token, single-quoted, double-quoted or bare. */
    private val URL_RE = Regex("""url\(\s*(?:'([^']*)'|"([^"]*)"|([^)\s]*))\s*\)""", RegexOption.IGNORE_CASE)

    /** A leading URI scheme such as `https:`. */
    private val SCHEME_RE = Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*:""")

    /**
     * Whether [sheet] is wholly expressible as a thin package: no
     * keyframes, only https font imports, only `:root` rules holding
     * `--gn-*` decls, and only local urls in decls and `@font-face`s
     * (plus https urls for fonts).
     */
    fun isNative(sheet: CssSheet): Boolean {
        if (sheet.keyframes.isNotEmpty()) return false
        sheet.imports.orEmpty().forEach {
            // An import that does not parse, giving null, fails the same way as a non-https one.
            if (RemoteFonts.importUrl(it)?.let(RemoteFonts::isHttps) != true) return false
        }
        // A rule with null selectors has none to test and passes.
        sheet.rules.forEach { rule ->
            if (rule.selectors.orEmpty().any { it.trim() != ":root" }) return false
            rule.decls.forEach { decl ->
                if (!decl.property.startsWith("--gn-")) return false
                if (!localUrls(decl.value, allowRemoteFont = decl.property == "--gn-font")) return false
            }
        }
        sheet.fontFaces.orEmpty().forEach { face ->
            face.forEach { decl ->
                if (!localUrls(decl.value, allowRemoteFont = true)) return false
            }
        }
        return true
    }

    /**
     * True when every `url(...)` in [value] is empty, a `file:` url, a
     * `/themes_custom/` path, a relative reference without a scheme, or,
     * when [allowRemoteFont] is set, an https url.
     */
    private fun localUrls(value: String, allowRemoteFont: Boolean): Boolean {
        if (!value.contains("url(", ignoreCase = true)) return true
        return URL_RE.findAll(value).all {
            // The groups are single-quoted, double-quoted and bare, and at most one of them
            // matches.
            val url = (it.groups[1] ?: it.groups[2] ?: it.groups[3])?.value?.trim().orEmpty()
            val lower = url.lowercase(Locale.ROOT)
            // SCHEME_RE is anchored, so only a leading scheme counts. Paths rooted at "/" or "\"
            // fail unless they are under /themes_custom/.
            url.isEmpty() ||
                lower.startsWith("file:") ||
                lower.startsWith("/themes_custom/") ||
                (allowRemoteFont && RemoteFonts.isHttps(url)) ||
                (!url.startsWith("/") && !url.startsWith("\\") && !url.contains(SCHEME_RE))
        }
    }

    /**
     * The problem making [spec] unshareable, or null: an empty spec, or
     * a package estimated over 5 MiB.
     */
    fun blocker(spec: ThemeSpec): ShareBlocker? = when {
        spec.isEmpty -> ShareBlocker.EMPTY
        // 5_242_880 is 5 × 1024 × 1024. Two 1 MiB assets estimate at 2_097_152 + 16_384 =
        // 2_113_536 bytes.
        estimatedBytes(spec) > 5_242_880L -> ShareBlocker.TOO_LARGE
        else -> null
    }

    /**
     * [spec] stripped of every file slot whose path is not inside [own].
     * A tile frame whose image is outside is dropped; if any tile frame
     * is dropped, the whole tile frame list is cleared.
     */
    fun ownFilesOnly(spec: ThemeSpec, own: File): ThemeSpec {
        // Normalizing removes ".." segments before the check, and File.startsWith compares whole
        // path components, so "/a/bc" is not inside "/a/b".
        val root = own.absoluteFile.normalize()
        fun keep(path: String?): String? =
            path?.takeIf { File(it).absoluteFile.normalize().startsWith(root) }
        // A frame survives only if its image is inside; its mask is stripped on its own, so a
        // frame may keep its image and lose its mask.
        fun frame(f: ThemeTileFrame): ThemeTileFrame? =
            f.takeIf { keep(it.image) != null }?.copy(mask = keep(f.mask))
        // A layout left empty after stripping becomes null rather than an empty layout.
        return spec.copy(
            fontFile = keep(spec.fontFile),
            backgroundImage = keep(spec.backgroundImage),
            layout = spec.layout?.let { l ->
                l.copy(
                    heroImage = keep(l.heroImage),
                    tileFrames = l.tileFrames?.let { frames ->
                        frames.mapNotNull(::frame).takeIf { it.size == frames.size }
                    },
                    tileFrameWide = l.tileFrameWide?.let(::frame),
                ).takeUnless { it.isEmpty() }
            },
        )
    }

    /**
     * Bytes the zip would hold: the spec's asset files measured on disk
     * plus a fixed budget for theme.json and theme.css.
     */
    fun estimatedBytes(spec: ThemeSpec): Long =
        assets(spec).sumOf { it.second.length() } + 16_384L

    /**
     * The spec's shareable image/font files as (zip-name, file):
     * font.<ext>, background.<ext>, hero.<ext>, frame.<ext>,
     * frame-mask.<ext>, frame-wide.<ext> and frame-wide-mask.<ext>.
     * Slots that do not resolve to a file are dropped; image extensions
     * come from [imageExt].
     */
    private fun assets(spec: ThemeSpec): List<Pair<String, File>> = buildList {
        // A slot counts only if its path names an existing regular file.
        fun pathFile(p: String?): File? {
            if (p == null) return null
            val f = File(p)
            return f.takeIf(File::isFile)
        }
        pathFile(spec.fontFile)?.let { file ->
            val ext = file.extension.lowercase(Locale.ROOT)
            // A font is kept by extension alone; other font types are dropped.
            if (ext in FONT_EXT) add("font.$ext" to file)
        }
        pathFile(spec.backgroundImage)?.let { file ->
            imageExt(file)?.let { add("background.$it" to file) }
        }
        // Only the first tile frame, and its mask, are packaged.
        spec.layout?.let { layout ->
            listOf(
                "hero" to layout.heroImage,
                "frame" to layout.tileFrames?.firstOrNull()?.image,
                "frame-mask" to layout.tileFrames?.firstOrNull()?.mask,
                "frame-wide" to layout.tileFrameWide?.image,
                "frame-wide-mask" to layout.tileFrameWide?.mask,
            ).forEach { (name, raw) ->
                pathFile(raw)?.let { file -> imageExt(file)?.let { add("$name.$it" to file) } }
            }
        }
    }

    /** Image extension by magic bytes (PNG, JPEG, WebP), then by the
     *  file's own extension if it is an allowed image one; null if the
     *  file cannot be read or is neither. */
    fun imageExt(f: File): String? {
        val head = ByteArray(12)
        val read = try {
            // A single read may return fewer than 12 bytes, or -1 for an empty file. The length
            // checks below then fail and the extension decides.
            FileInputStream(f).use { it.read(head) }
        } catch (e: IOException) {
            return null
        }
        // Kotlin bytes are signed, so 0x89 would read as -119 without the mask.
        fun b(i: Int): Int = head[i].toInt() and 0xff
        // This is the PNG signature, 0x89 "PNG".
        if (read >= 4 && b(0) == 137 && b(1) == 80 && b(2) == 78 && b(3) == 71) return "png"
        // This is the JPEG start-of-image marker followed by the next marker's 0xFF.
        if (read >= 3 && b(0) == 255 && b(1) == 216 && b(2) == 255) return "jpg"
        if (read >= 12 &&
            String(head, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(head, 8, 4, Charsets.US_ASCII) == "WEBP"
        ) {
            return "webp"
        }
        val ext = f.extension.lowercase(Locale.ROOT)
        return if (ext in IMAGE_EXT) ext else null
    }

    /**
     * theme.json body: name, author, version, the description when not
     * blank, manifest version 9 and a System-Wide injection of theme.css.
     */
    fun themeJson(name: String, author: String, version: String, description: String): String {
        // The linked map keeps keys in insertion order in the output.
        val entries = LinkedHashMap<String, JsonElement>()
        entries["name"] = JsonPrimitive(name)
        entries["author"] = JsonPrimitive(author)
        entries["version"] = JsonPrimitive(version)
        // A blank description leaves the key out rather than writing an empty string.
        if (description.isNotBlank()) entries["description"] = JsonPrimitive(description)
        entries["manifest_version"] = JsonPrimitive(9)
        entries["target"] = JsonPrimitive("System-Wide")
        entries["inject"] = JsonObject(mapOf("theme.css" to JsonArray(listOf(JsonPrimitive("All")))))
        return JsonObject(entries).toString()
    }

    /** Write the package for [spec] to [dest]: theme.json, theme.css and
     *  every asset under its zip name. The css refers to a file by the
     *  first zip name given to its path. */
    fun write(spec: ThemeSpec, name: String, author: String, version: String, description: String, dest: File) {
        val assets = assets(spec)
        val pathToName = HashMap<String, String>()
        // The css names a file by its first zip name only, keyed by the raw path string. A file
        // used in two slots is still written once per slot.
        assets.forEach { (zipName, f) -> pathToName.putIfAbsent(f.path, zipName) }
        val css = ThemeCssWriter.write(spec) { path -> pathToName[path] }
        ZipOutputStream(BufferedOutputStream(FileOutputStream(dest))).use { zip ->
            fun put(entryName: String, bytes: ByteArray) {
                zip.putNextEntry(ZipEntry(entryName))
                zip.write(bytes)
                zip.closeEntry()
            }
            put(
                "theme.json",
                themeJson(name, author, version, description).toByteArray(Charsets.UTF_8),
            )
            put("theme.css", css.toByteArray(Charsets.UTF_8))
            // Slot prefixes are distinct, so no zip entry name repeats.
            assets.forEach { (zipName, f) ->
                zip.putNextEntry(ZipEntry(zipName))
                // The use block closes only the input stream; the zip stays open for the next
                // entry.
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
