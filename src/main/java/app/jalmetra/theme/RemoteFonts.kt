package app.jalmetra.theme

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.util.Base64

/**
 * Downloads the fonts and images that theme stylesheets reference by https URL (directly,
 * through `@font-face`, `--gn-font` or an `@import`ed stylesheet) into a cache directory.
 * Cached files are named by a SHA-1 of their source URL plus an extension matching their content.
 */
class RemoteFonts(private val fetcher: Fetcher, private val log: (String, Throwable?) -> Unit) {

    /** Downloads [url] into memory, bounded by [maxBytes]. Throws [IOException] on failure. */
    fun interface Fetcher {
        @Throws(IOException::class)
        fun get(url: String, maxBytes: Long): ByteArray
    }

    /**
     * Caches imported stylesheets, one usable source per used font family, and the images the
     * sheets reference. At most [MAX_FETCHES] downloads are made per call. Returns true if any
     * file was written.
     */
    fun sync(sheets: List<CssSheet>, dir: File): Boolean {
        val faces = ArrayList<Pair<String?, List<String>>>()
        // One budget of MAX_FETCHES is shared by imported stylesheets, fonts and remote images, in
        // that order. Data URLs never use it.
        var fetches = 0
        var changed = false
        for (sheet in sheets) {
            faces.addAll(families(sheet))
            for (url in sheet.imports.mapNotNull { importUrl(it) }) {
                if (!isHttps(url)) {
                    log("RemoteFonts: skipping $url (not https)", null)
                    continue
                }
                val file = File(dir, cssName(url))
                if (!file.isFile) {
                    // Ends this sheet's import loop, so its later imports are not read even when
                    // already cached. Later sheets still read their cached imports.
                    if (fetches >= MAX_FETCHES) break
                    fetches++
                    val text = try {
                        String(fetch(url, MAX_CSS_BYTES), Charsets.UTF_8)
                    } catch (e: IOException) {
                        log("RemoteFonts: stylesheet $url failed", e)
                        continue
                    }
                    // Only the @font-face rules of an imported sheet are kept, with absolute URLs.
                    if (!write(file, fontFacesCss(CssParser.parse(text), url).toByteArray())) continue
                    changed = true
                }
                // A cached import is parsed on every call, including one just written. Its faces
                // follow the sheet's own faces in the list.
                parseCached(file)?.let { faces.addAll(families(it)) }
            }
        }

        val used = usedFamilies(sheets)
        val done = HashSet<String>()
        for ((family, urls) in faces) {
            // Faces without a family (`--gn-font` URLs) are never deduplicated or filtered by
            // usage. Named families are skipped only once one is cached, or when usage is known
            // and doesn't include them.
            if (family != null && (done.contains(family) || (used != null && !used.contains(family)))) continue
            val remote = urls.filter { isHttps(it) }
            if (remote.isEmpty()) continue
            // A family needs only one cached source.
            if (remote.any { localFile(dir, it) != null }) {
                if (family != null) done.add(family)
                continue
            }
            for (url in remote) {
                // Returning here also skips the image pass, since the budget is spent.
                if (fetches >= MAX_FETCHES) return changed
                fetches++
                val bytes = try {
                    fetch(url, MAX_FILE_BYTES)
                } catch (e: IOException) {
                    log("RemoteFonts: font $url failed", e)
                    continue
                }
                // Downloaded bytes are checked before writing, so an HTML error page is never
                // cached as a font.
                val ext = fontExt(bytes)
                if (ext == null) {
                    log("RemoteFonts: $url is not a usable font", null)
                } else if (write(File(dir, key(url) + "." + ext), bytes)) {
                    // The family is marked done only after a write succeeds. A failed or unusable
                    // source falls through to the next URL.
                    if (family != null) done.add(family)
                    changed = true
                    break
                }
            }
        }

        // Duplicates are removed so each image is considered once per call.
        for (url in sheets.flatMap { imageUrls(it) }.distinct()) {
            if (localImage(dir, url) != null) continue
            val bytes = if (isData(url)) {
                dataBytes(url) ?: continue
            } else {
                if (fetches >= MAX_FETCHES) return changed
                fetches++
                try {
                    fetch(url, MAX_FILE_BYTES)
                } catch (e: IOException) {
                    log("RemoteFonts: image $url failed", e)
                    continue
                }
            }
            val ext = imageExt(bytes)
            if (ext == null) {
                // Data URLs can be megabytes long, so only a prefix is logged.
                log("RemoteFonts: ${url.take(64)} is not a usable image", null)
                continue
            }
            if (write(File(dir, key(url) + "." + ext), bytes)) changed = true
        }
        return changed
    }

    @Throws(IOException::class)
    private fun fetch(url: String, maxBytes: Long): ByteArray {
        val bytes = fetcher.get(url, maxBytes)
        // The size is checked again here, so the bound holds whatever the fetcher returns.
        if (bytes.size > maxBytes) throw IOException("$url is larger than $maxBytes bytes")
        return bytes
    }

    companion object {
        private const val MAX_FETCHES = 8
        private const val MAX_CSS_BYTES = 262_144L
        private const val MAX_FILE_BYTES = 8_388_608L

        private val IMAGE_EXT = listOf("png", "jpg", "webp")
        private val IMAGE_PROPS = setOf("background", "background-image", "content", "-webkit-mask-image", "mask-image")
        /**
         * The back-reference makes the closing quote match the opening one, or be absent.
         */
        private val URL_RE = Regex("url\\(\\s*(['\"]?)([^'\")]*)\\1\\s*\\)", RegexOption.IGNORE_CASE)
        private val FONT_EXT = listOf("ttf", "otf", "woff", "woff2")
        private val FORMAT_RE = Regex("format\\(\\s*['\"]?([^'\")\\s]+)", RegexOption.IGNORE_CASE)
        private val QUOTED_RE = Regex("^\\s*(?:'([^']*)'|\"([^\"]*)\")")
        private val UNICODE_RANGE_RE = Regex("U\\+([0-9A-F?]+)(?:-([0-9A-F]+))?", RegexOption.IGNORE_CASE)

        /** Upright faces first, then the weight closest to 400, then faces covering Latin. */
        val FACE_ORDER: Comparator<List<CssDecl>> = compareBy<List<CssDecl>> { styleRank(it) }
            .thenBy { weightDistance(it) }
            .thenBy { if (coversLatin(it)) 0 else 1 }

        private fun value(face: List<CssDecl>, property: String): String? =
            face.lastOrNull { it.property == property }?.value?.trim()?.lowercase()

        private fun styleRank(face: List<CssDecl>): Int = when {
            // Italic ranks after oblique, so an upright face is preferred, then oblique.
            value(face, "font-style")?.startsWith("italic") == true -> 2
            value(face, "font-style")?.startsWith("oblique") == true -> 1
            else -> 0
        }

        private fun weightDistance(face: List<CssDecl>): Int {
            val weight = value(face, "font-weight") ?: return 0
            // Splitting on whitespace handles a range such as "300 700".
            val weights = Regex("\\s+").split(weight).mapNotNull {
                when (it) {
                    "normal" -> 400
                    "bold" -> 700
                    else -> it.toFloatOrNull()?.toInt()
                }
            }
            if (weights.isEmpty()) return 0
            val low = weights.min()
            val high = weights.max()
            // A range containing 400 gives 0. For example, "600 800" gives 200, and "bold" gives
            // 300.
            return when {
                low > 400 -> low - 400
                high < 400 -> 400 - high
                else -> 0
            }
        }

        /** Whether the face's unicode-range includes 'A' (U+0041); no range means everything. */
        private fun coversLatin(face: List<CssDecl>): Boolean {
            val range = value(face, "unicode-range") ?: return true
            for (match in UNICODE_RANGE_RE.findAll(range)) {
                val start = match.groupValues[1]
                if ('?' in start) {
                    // A wildcard start covers every value of its '?' digits. For example, U+4??
                    // spans 0x400 to 0x4FF.
                    val low = start.replace('?', '0').toInt(16)
                    val high = start.replace('?', 'f').toInt(16)
                    if (low <= 0x41 && 0x41 <= high) return true
                } else {
                    val low = start.toInt(16)
                    val high = match.groupValues[2].takeIf { it.isNotEmpty() }?.toInt(16) ?: low
                    if (low <= 0x41 && 0x41 <= high) return true
                }
            }
            return false
        }

        fun isHttps(url: String): Boolean = url.trim().startsWith("https://", ignoreCase = true)

        /** The URL of an `@import` prelude, given as `url(...)` or as a quoted string. */
        fun importUrl(prelude: String): String? {
            CssValues.firstUrl(prelude)?.let { return it }
            val match = QUOTED_RE.find(prelude) ?: return null
            val quoted = (match.groups[1] ?: match.groups[2])?.value?.trim()
            return quoted?.takeIf { it.isNotEmpty() }
        }

        /** The cached font file for [url], if any. */
        fun localFile(dir: File, url: String): File? {
            if (!isHttps(url)) return null
            val key = key(url)
            return FONT_EXT.map { File(dir, "$key.$it") }.firstOrNull { it.isFile }
        }

        fun isData(url: String): Boolean = url.trim().startsWith("data:image/", ignoreCase = true)

        /** The cached image file for [url], if any. */
        fun localImage(dir: File, url: String): File? {
            if (!isHttps(url) && !isData(url)) return null
            val key = key(url)
            return IMAGE_EXT.map { File(dir, "$key.$it") }.firstOrNull { it.isFile }
        }

        /** https and data: image URLs in image properties and custom properties other than `--gn-font`. */
        fun imageUrls(sheet: CssSheet): List<String> =
            sheet.rules.flatMap { rule ->
                rule.decls.filter {
                    // `--gn-font` holds font URLs, so it is left out of the image scan.
                    it.property in IMAGE_PROPS || (it.property.startsWith("--") && it.property != "--gn-font")
                }
            }.flatMap { decl -> URL_RE.findAll(decl.value).map { it.groupValues[2].trim() } }
                .filter { isHttps(it) || isData(it) }

        private fun dataBytes(url: String): ByteArray? {
            // Only base64 data URLs are decoded. Other data URLs are skipped.
            if (!url.substringBefore(',').endsWith(";base64", ignoreCase = true)) return null
            val data = url.substringAfter(',', "")
            // Longest base64 text accepted for an inline image.
            if (data.length > 11_184_814L) return null
            return try {
                // The MIME decoder skips characters outside the base64 alphabet, such as line
                // breaks.
                Base64.getMimeDecoder().decode(data)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        /** The image extension matching the file signature of [bytes], or null. */
        fun imageExt(bytes: ByteArray): String? {
            // The WEBP check reads bytes 8 to 11, so 12 bytes are the minimum.
            if (bytes.size < 12) return null
            fun b(i: Int) = bytes[i].toInt() and 0xff
            return when {
                b(0) == 0x89 && b(1) == 0x50 && b(2) == 0x4E && b(3) == 0x47 -> "png"
                b(0) == 0xFF && b(1) == 0xD8 && b(2) == 0xFF -> "jpg"
                String(bytes, 0, 4, Charsets.ISO_8859_1) == "RIFF" &&
                    String(bytes, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "webp"
                else -> null
            }
        }

        /** The cached copy of an imported stylesheet, if any. */
        fun cachedImport(dir: File, url: String): File? {
            if (!isHttps(url)) return null
            return File(dir, cssName(url)).takeIf { it.isFile }
        }

        /** The face's source URLs, the cheapest to decode first. */
        fun sources(face: List<CssDecl>): List<String> =
            face.filter { it.property == "src" }.asReversed()
                .flatMap { CssValues.splitTop(it.value, ',') }
                .sortedWith(compareBy { decodeCost(it) })
                .mapNotNull { CssValues.firstUrl(it) }

        private fun decodeCost(source: String): Int {
            val format = FORMAT_RE.find(source)?.groupValues?.get(1)
                ?: CssValues.firstUrl(source)?.substringBefore('?')?.substringBefore('#')?.substringAfterLast('.')
            // An unknown format costs 0, the same as ttf or otf.
            val lower = format?.lowercase() ?: return 0
            return when {
                lower.startsWith("woff2") -> 2
                lower.startsWith("woff") -> 1
                else -> 0
            }
        }

        /** (family, sources) per face in [FACE_ORDER], then each `--gn-font` URL without a family. */
        private fun families(sheet: CssSheet): List<Pair<String?, List<String>>> {
            val faces = sheet.fontFaces.sortedWith(FACE_ORDER).map { face ->
                val family = face.lastOrNull { it.property == "font-family" }
                    ?.value?.trim()?.trim('\'', '"')?.lowercase()
                family to sources(face)
            }
            return faces + gnFonts(sheet).map { null to listOf(it) }
        }

        /**
         * The first family of every `font-family` declaration, or null when usage can't be told
         * (a `font` shorthand, a `var(...)` family, or none at all).
         */
        fun usedFamilies(sheets: List<CssSheet>): Set<String>? {
            val used = HashSet<String>()
            for (sheet in sheets) {
                for (rule in sheet.rules) {
                    for (decl in rule.decls) {
                        if (decl.property == "font") return null
                        if (decl.property == "font-family") {
                            if (decl.value.contains("var(", ignoreCase = true)) return null
                            // Only the first family counts, so "'Inter', sans-serif" gives
                            // "inter". It is lowercased and unquoted the same way as the names in
                            // families().
                            used.add(decl.value.split(',')[0].trim().trim('\'', '"').lowercase())
                        }
                    }
                }
            }
            // An empty set becomes null, so with no `font-family` at all, every family counts as
            // used.
            return if (used.isEmpty()) null else used
        }

        private fun gnFonts(sheet: CssSheet): List<String> =
            sheet.rules.flatMap { rule -> rule.decls.filter { it.property == "--gn-font" } }
                .mapNotNull { CssValues.firstUrl(it.value) }

        fun fontSources(sheet: CssSheet): List<List<String>> =
            sheet.fontFaces.map { sources(it) } + gnFonts(sheet).map { listOf(it) }

        /** Every remote URL the sheets reference, including the fonts of cached imports. */
        fun referenced(sheets: List<CssSheet>, dir: File): Set<String> {
            val urls = HashSet<String>()
            for (sheet in sheets) {
                for (url in sheet.imports.mapNotNull { importUrl(it) }.filter { isHttps(it) }) {
                    urls.add(url)
                    val cached = cachedImport(dir, url) ?: continue
                    val imported = parseCached(cached) ?: continue
                    for (sources in fontSources(imported)) urls.addAll(sources.filter { isHttps(it) })
                }
                for (sources in fontSources(sheet)) urls.addAll(sources.filter { isHttps(it) })
                urls.addAll(imageUrls(sheet))
            }
            return urls
        }

        /** Deletes every file in [dir] that doesn't belong to a URL in [keep]. */
        fun prune(dir: File, keep: Set<String>) {
            val names = keep.flatMap { url ->
                listOf(cssName(url)) + (FONT_EXT + IMAGE_EXT).map { "${key(url)}.$it" }
            }.toSet()
            dir.listFiles()?.forEach { file ->
                if (file.name !in names) file.deleteRecursively()
            }
        }

        /** The font extension matching the file signature of [bytes], or null if unusable. */
        fun fontExt(bytes: ByteArray): String? {
            if (bytes.size < 12) return null
            return when (String(bytes, 0, 4, Charsets.ISO_8859_1)) {
                "\u0000\u0001\u0000\u0000", "true" -> "ttf"
                "OTTO" -> "otf"
                "wOF2" -> if (Woff2Decoder.decode(bytes) != null) "woff2" else null
                "wOFF" -> if (WoffDecoder.decode(bytes) != null) "woff" else null
                else -> null
            }
        }

        /** The sheet's `@font-face` rules, with `src` URLs made absolute against [base]. */
        fun fontFacesCss(sheet: CssSheet, base: String): String {
            val builder = StringBuilder()
            for (face in sheet.fontFaces) {
                builder.append("@font-face {\n")
                for (decl in face) {
                    val value = if (decl.property == "src") absoluteUrls(decl.value, base) else decl.value
                    // Values that could break out of the declaration are dropped.
                    if ('{' !in value && '}' !in value && ';' !in value) {
                        builder.append("  ")
                        builder.append(decl.property)
                        builder.append(": ")
                        builder.append(value)
                        builder.append(";\n")
                    }
                }
                builder.append("}\n")
            }
            return builder.toString()
        }

        /** Resolves each `url(...)` of a `src` list against [base], keeping only https results. */
        private fun absoluteUrls(value: String, base: String): String =
            CssValues.splitTop(value, ',').mapNotNull { part ->
                val url = CssValues.firstUrl(part)
                if (url == null) {
                    // Parts without a URL, such as `local(...)`, are kept unchanged.
                    part.trim().takeIf { it.isNotEmpty() }
                } else {
                    val resolved = try {
                        // Spaces are escaped because URI rejects them.
                        URI(base).resolve(url.replace(" ", "%20")).toString()
                    } catch (e: IllegalArgumentException) {
                        null
                    } catch (e: URISyntaxException) {
                        null
                    }
                    if (resolved != null && isHttps(resolved)) {
                        // Text after the closing parenthesis, such as a `format()` hint, is
                        // carried over.
                        val rest = part.substringAfter(')', "").trim()
                        "url(\"" + resolved.replace("\"", "%22") + "\")" + (if (rest.isNotEmpty()) " $rest" else "")
                    } else {
                        null
                    }
                }
            }.joinToString(", ")

        private fun parseCached(file: File): CssSheet? =
            try {
                // A cached sheet over MAX_CSS_BYTES is ignored rather than read.
                if (file.length() <= MAX_CSS_BYTES) CssParser.parse(file.readText()) else null
            } catch (e: IOException) {
                null
            }

        /** Writes through a temporary file and a rename, so readers never see a partial file. */
        private fun write(file: File, bytes: ByteArray): Boolean {
            val tmp = File(file.parentFile, file.name + ".tmp")
            return try {
                file.parentFile?.mkdirs()
                tmp.writeBytes(bytes)
                val renamed = tmp.renameTo(file)
                // A failed rename leaves the target untouched and removes the temporary file.
                if (!renamed) tmp.delete()
                renamed
            } catch (e: IOException) {
                tmp.delete()
                false
            }
        }

        private fun cssName(url: String): String = key(url) + ".css"

        /** Hex SHA-1 of the trimmed URL. */
        private fun key(url: String): String =
            MessageDigest.getInstance("SHA-1").digest(url.trim().toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
