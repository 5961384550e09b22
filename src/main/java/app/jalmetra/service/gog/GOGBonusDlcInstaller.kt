/*
 * Turns GOG download listings for DLC into per-DLC plans, downloads their files with resumable
 * range requests, checks them against GOG's checksum XML and applies them to a game directory.
 * resolve picks either one Windows installer or every add-on bonus item. plan turns each requested
 * DLC into a Plan, or into a reapply-only Plan when the recorded applied state already matches the
 * language. install sends each file through downloadFile, then applyFiles extracts zips and queues
 * installers. All state lives in files under each DLC directory, and queued installers run later
 * through the cmd string that installerCommand builds from each marker listed by
 * pendingInstallerMarkers.
 */
package app.jalmetra.service.gog

import android.content.Context
import app.jalmetra.data.DownloadInfo
import app.jalmetra.service.gog.api.GOGApiClient
import app.jalmetra.utils.Net
import com.caltania.core.FileUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.w3c.dom.Element
import timber.log.Timber

/**
 * Resolves, downloads and applies GOG DLC delivered as a Windows installer or as "game add-ons"
 * bonus content.
 *
 * Layout under the game's install directory:
 *
 * ```
 * _gog_bonus/<dlcId>/
 *   <downloaded files>        (renamed to their server-side names)
 *   <fileId>.done             (name of the completed download)
 *   .part-<fileId>            (partial download)
 *   applied                   (names of the applied downloaded files)
 *   applied_language          (language the DLC was applied for)
 *   pending_installer.txt     (absolute paths of installers waiting for the next launch)
 *   <installer>.installed     (per-installer completion record)
 *   installer_failed.txt      (written by the launch batch when a pending installer failed)
 *   rootdir                   (symlink to the game directory, used as the installers' target)
 * ```
 *
 * Zip entries are extracted into a temp sibling first and moved into place, so a failed/cancelled
 * extraction never leaves a half-written target. Zip entries escaping the install directory are
 * rejected.
 */
object GOGBonusDlcInstaller {

    /**
     * Outcome of resolve: kind says which source was chosen, items holds one installer or every
     * matching bonus item, and downloadSize is the sum of itemSize over items.
     */
    data class Resolution(
        val kind: GogDlcKind,
        val items: List<GogDownloadItem>,
        val downloadSize: Long,
    )

    /**
     * One DLC's work for install. A reapply-only plan has no items and zero totalBytes, and uses
     * the names listed in the DLC's applied file instead; title falls back to dlcId.
     */
    data class Plan(
        val dlcId: String,
        val title: String,
        val items: List<GogDownloadItem>,
        val totalBytes: Long,
        val reapplyOnly: Boolean,
        val language: String,
    )

    /**
     * A Windows installer takes priority (matching [language], then English, then the first one);
     * otherwise "game add-ons" bonus content is used.
     */
    fun resolve(downloads: GogProductDownloads, language: String): Resolution {
        /**
         * Only Windows installers with at least one file count; os is compared ignoring case.
         */
        val installers = downloads.installers.filter { it.os.equals("windows", true) && it.files.isNotEmpty() }
        if (installers.isNotEmpty()) {
            val codes = GOGConstants.containerLanguageToGogCodes(language)
            val default = GOGConstants.CONTAINER_LANGUAGE_TO_GOG_CODES.getValue("english")
            // If no installer's language matches a code for the requested language, the English
            // codes are tried, and if none of those match, the first installer is taken, so a
            // non-empty list always yields an item.
            val item = resolveMatching(installers, codes)
                ?: resolveMatching(installers, default)
                ?: installers.first()
            return Resolution(GogDlcKind.INSTALLER, listOf(item), itemSize(item))
        }
        /**
         * Reached only when no usable Windows installer exists; every add-on item with files is
         * kept, not just one.
         */
        val bonus = downloads.bonusContent.filter { it.type.equals("game add-ons", true) && it.files.isNotEmpty() }
        if (bonus.isNotEmpty()) {
            return Resolution(GogDlcKind.BONUS, bonus, bonus.sumOf { itemSize(it) })
        }
        return Resolution(GogDlcKind.NONE, emptyList(), 0L)
    }

    private fun resolveMatching(list: List<GogDownloadItem>, codes: List<String>): GogDownloadItem? {
        // An empty code list matches nothing, which lets resolve fall through to its next choice.
        if (codes.isEmpty()) return null
        return list.find { item -> codes.any { it.equals(item.language, true) } }
    }

    private fun itemSize(item: GogDownloadItem): Long {
        // Example: files of 0 bytes each sum to 0, so the item's totalSize is reported instead;
        // any positive sum wins over totalSize.
        val sum = item.files.sumOf { it.size }
        return if (sum > 0L) sum else item.totalSize
    }

    /**
     * The id goes through safeName, so an id like "a/b" becomes the single directory "a_b" rather
     * than a nested path.
     */
    fun dlcDir(installDir: File, dlcId: String): File =
        File(File(installDir, "_gog_bonus"), safeName(dlcId))

    /** Pending-installer markers of all DLC directories, sorted by DLC directory name. */
    fun pendingInstallerMarkers(installDir: File): List<File> =
        File(installDir, "_gog_bonus").listFiles().orEmpty()
            .filter { it.isDirectory }
            .map { File(it, "pending_installer.txt") }
            .filter { it.isFile }
            .sortedBy { it.parentFile?.name }

    /**
     * Fetches per-product downloads and builds the plans. A DLC that is already applied for the
     * requested language gets a reapply-only plan without fetching its downloads.
     */
    suspend fun plan(
        context: Context,
        gameDir: File,
        dlcIds: Set<String>,
        language: String,
    ): Result<List<Plan>> {
        // Plans are built in sorted id order, so install processes the DLCs in a fixed order.
        val plans = mutableListOf<Plan>()
        for (dlcId in dlcIds.sorted()) {
            val dir = dlcDir(gameDir, dlcId)
            // Both the applied list and a case-insensitive language match are required; a DLC
            // applied for another language is fetched and planned again.
            if (File(dir, "applied").isFile && appliedLanguageMatches(dir, language)) {
                plans.add(Plan(dlcId, dlcId, emptyList(), 0L, reapplyOnly = true, language = language))
                continue
            }
            // The first DLC whose downloads cannot be fetched fails the whole call and discards
            // the plans already built.
            val downloads = GOGApiClient.getProductDownloads(context, dlcId).getOrElse { error ->
                return Result.failure(Exception("Failed to fetch downloads of DLC $dlcId: ${error.message}", error))
            }
            val resolution = resolve(downloads, language)
            // A DLC with nothing usable gets no plan at all, so install never sees it.
            if (resolution.kind == GogDlcKind.NONE) {
                Timber.tag("GOG").i("DLC $dlcId has no depots, Windows installer or add-on bonus content; skipping")
                continue
            }
            val files = resolution.items.flatMap { it.files }
            // Used only for logging: bytes already on disk, from a verified target or a part file,
            // are subtracted per file and clamped at zero. Example: size 100 with a 40-byte part
            // counts 60; size 0 with a 50-byte part would be -50 and counts 0.
            val pendingBytes = files.sumOf { (it.size - downloadedBytes(dir, it)).coerceAtLeast(0L) }
            val title = resolution.items.firstOrNull()?.name?.takeIf { it.isNotBlank() } ?: dlcId
            Timber.tag("GOG").i("DLC $dlcId is ${resolution.kind}: ${files.size} file(s), $pendingBytes byte(s) pending")
            // totalBytes is the full download size, not pendingBytes.
            plans.add(Plan(dlcId, title, resolution.items, resolution.downloadSize, reapplyOnly = false, language = language))
        }
        return Result.success(plans)
    }

    internal fun appliedLanguageMatches(dir: File, language: String): Boolean {
        // The stored language is compared trimmed and ignoring case; a missing file means no
        // match.
        val file = File(dir, "applied_language")
        if (!file.isFile) return false
        val applied = file.readText().trim()
        return applied.equals(language, ignoreCase = true)
    }

    /** Downloads the missing files of [plans], applies them and records the per-DLC state. */
    suspend fun install(
        context: Context,
        gameDir: File,
        plans: List<Plan>,
        di: DownloadInfo,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            for (plan in plans) {
                // Cancellation is checked once per plan here, and after every buffer inside
                // downloadFile.
                if (!di.isActive()) return@withContext Result.failure(Exception("Download cancelled"))
                val dir = dlcDir(gameDir, plan.dlcId)
                // Created before downloading because part files, done records and targets all live
                // here.
                dir.mkdirs()
                val fileNames: MutableList<String>
                if (plan.reapplyOnly) {
                    // A reapply reuses the names recorded by an earlier successful apply; if the
                    // applied file is gone, readLines throws and the catch below turns that into a
                    // failed Result.
                    fileNames = File(dir, "applied").readLines().filter { it.isNotBlank() }.toMutableList()
                } else {
                    fileNames = mutableListOf()
                    for (item in plan.items) {
                        // n counts files within one item and only shows as "(n/total)" when the
                        // item has more than one file.
                        var n = 0
                        for (downloadFile in item.files) {
                            n++
                            di.updateStatusMessage(
                                if (item.files.size > 1) "Downloading ${plan.title} ($n/${item.files.size})..."
                                else "Downloading ${plan.title}...",
                            )
                            // downloadFile returns at once with the verified target when its done
                            // record is valid, so running install again after a partial run
                            // fetches only the missing files.
                            val target = downloadFile(context, dir, downloadFile, di).getOrElse {
                                return@withContext Result.failure(it)
                            }
                            // The target's actual name is recorded, which may carry a file-id
                            // prefix from targetNameFor.
                            fileNames.add(target.name)
                        }
                    }
                }
                di.updateStatusMessage("Applying ${plan.title}...")
                // applyFiles throws on a missing file or a failed extraction; the state files
                // below are then not written, so the DLC is planned in full again next time.
                applyFiles(gameDir, dir, fileNames, di)
                if (!plan.reapplyOnly) {
                    // Written only after a successful apply; together with applied_language this
                    // is what makes plan produce a reapply-only plan later.
                    File(dir, "applied").writeText(fileNames.joinToString("\n"))
                    File(dir, "applied_language").writeText(plan.language)
                }
                Timber.tag("GOG").i("Applied DLC ${plan.dlcId}: ${fileNames.joinToString()}")
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("GOG").e(e, "Bonus DLC install failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * A name already recorded by another file's `.done` record is prefixed with the file id (and a
     * counter from the second collision on), so every download keeps a distinct target name.
     */
    internal fun targetNameFor(dir: File, file: GogDownloadFile, resolved: String): String {
        // The file's own record is left out, so downloading the same file again can reuse the name
        // it had before.
        val ownRecord = doneRecord(dir, file)
        val taken = dir.listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(".done") && it != ownRecord }
            .map { it.readText().trim() }
            .toSet()
        // Names are compared exactly against the trimmed contents of other .done records, not
        // against the files on disk.
        if (resolved !in taken) return resolved
        val prefix = safeName(file.id)
        // Example: resolved "setup.exe" with id "123" gives "123-setup.exe" when another record
        // holds "setup.exe"; if that is taken too, "123-2-setup.exe", then "123-3-setup.exe" and
        // so on.
        return generateSequence(1) { it + 1 }
            .map { if (it == 1) "$prefix-$resolved" else "$prefix-$it-$resolved" }
            .first { it !in taken }
    }

    private fun doneRecord(dir: File, file: GogDownloadFile): File =
        File(dir, "${safeName(file.id)}.done")

    /**
     * One part file per file id; its length is the resume offset that downloadFile uses.
     */
    private fun partFile(dir: File, file: GogDownloadFile): File =
        File(dir, ".part-${safeName(file.id)}")

    private fun downloadedBytes(dir: File, file: GogDownloadFile): Long {
        // A verified target counts in full; otherwise the part file's length is the progress.
        val existing = completedFile(dir, file)
        if (existing != null) return existing.length()
        val part = partFile(dir, file)
        return if (part.isFile) part.length() else 0L
    }

    /** The previously downloaded, verified target, or null if the file still has to be fetched. */
    private fun completedFile(dir: File, file: GogDownloadFile): File? {
        val done = doneRecord(dir, file)
        if (!done.isFile) return null
        val target = File(dir, done.readText().trim())
        // A size of zero or less means the expected size is unknown and any existing target is
        // accepted; otherwise the length must match exactly.
        return if (target.isFile && (file.size <= 0L || target.length() == file.size)) target else null
    }

    private suspend fun downloadFile(
        context: Context,
        dir: File,
        downloadFile: GogDownloadFile,
        di: DownloadInfo,
    ): Result<File> {
        // Returns before any network call when a verified target already exists.
        completedFile(dir, downloadFile)?.let { return Result.success(it) }
        // The stored downlink resolves to a JSON object whose "downlink" is the actual URL and
        // whose optional "checksum" gives the checksum XML URL.
        val info = GOGApiClient.resolveDownlink(context, downloadFile.downlink)
            .getOrElse { return Result.failure(it) }
        val downlinkUrl = info.optString("downlink")
        val checksumUrl = info.optString("checksum", "")
        val partFile = partFile(dir, downloadFile)
        var offset = if (partFile.isFile) partFile.length() else 0L
        // A part longer than the expected size cannot be resumed, so it is dropped and the
        // download starts from zero.
        if (downloadFile.size > 0L && offset > downloadFile.size) {
            partFile.delete()
            offset = 0L
        }
        val requestBuilder = Request.Builder().url(downlinkUrl).header("User-Agent", "GOG Galaxy")
        if (offset > 0L) {
            // Asks the server for the remaining bytes only.
            requestBuilder.header("Range", "bytes=$offset-")
        }
        // The name comes from the response, either its Content-Disposition or the final URL path
        // after redirects, and falls back to "dlc-<id>".
        val fileName = Net.http.newCall(requestBuilder.build()).execute().use { response ->
            val name = fileNameFor(
                contentDisposition = response.header("Content-Disposition"),
                encodedPath = response.request.url.encodedPath,
                fallback = "dlc-${safeName(downloadFile.id)}",
            )
            // 416 on a part file of the full size means the download is already complete
            val alreadyComplete = response.code == 416 && offset > 0L && offset == downloadFile.size
            // When alreadyComplete holds, nothing is written and the existing part is checked
            // below like a fresh download.
            if (!alreadyComplete) {
                if (!response.isSuccessful) {
                    // Any other 416 means the offset no longer fits the file, so the part is
                    // discarded and the next attempt starts from zero.
                    if (response.code == 416) partFile.delete()
                    return Result.failure(Exception("HTTP ${response.code} downloading DLC file ${downloadFile.id}"))
                }
                // Only a 206 continues the part; a 200 carries the whole file, so the part is
                // overwritten from the start.
                val append = response.code == 206 && offset > 0L
                val body = response.body ?: return Result.failure(Exception("Empty response for DLC file ${downloadFile.id}"))
                val buffer = ByteArray(256 * 1024)
                var lastEmitTime = System.currentTimeMillis()
                try {
                    FileOutputStream(partFile, append).use { stream ->
                        body.byteStream().use { input ->
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                // Checked after each read. Returning here closes both streams, and
                                // the finally block still persists progress, so the part stays for
                                // a later resume.
                                if (!di.isActive()) return Result.failure(Exception("Download cancelled"))
                                stream.write(buffer, 0, read)
                                di.updateBytesDownloaded(read.toLong())
                                val now = System.currentTimeMillis()
                                // Progress events are throttled to at most one every 200 ms; the
                                // emit after the loop reports the final count.
                                if (now - lastEmitTime >= 200) {
                                    di.emitProgressChange()
                                    lastEmitTime = now
                                }
                            }
                        }
                    }
                } finally {
                    // Runs on success, on cancellation and on I/O errors alike.
                    di.persistProgressSnapshot()
                }
                di.emitProgressChange()
            }
            name
        }
        // Rejects truncated or over-long data when the expected size is known.
        if (downloadFile.size > 0L && partFile.length() != downloadFile.size) {
            return Result.failure(Exception("Size mismatch for DLC file ${downloadFile.id}: ${partFile.length()} != ${downloadFile.size}"))
        }
        // A checksum that cannot be fetched fails the file but keeps the part; a checksum mismatch
        // deletes the part, so the next try downloads it whole.
        val checksum = fetchChecksum(checksumUrl).getOrElse { return Result.failure(it) }
        verifyChecksum(partFile, checksum).onFailure {
            partFile.delete()
            return Result.failure(it)
        }
        // The name is chosen only after verification, checked against the done records of other
        // files.
        val targetFileName = targetNameFor(dir, downloadFile, fileName)
        val targetFile = File(dir, targetFileName)
        if (targetFile.exists()) targetFile.delete()
        // If renameTo fails, copying and then deleting gives the same end state.
        if (!partFile.renameTo(targetFile)) {
            partFile.copyTo(targetFile, overwrite = true)
            partFile.delete()
        }
        // Written last, so a done record only ever points at a verified file that has been moved
        // into place.
        doneRecord(dir, downloadFile).writeText(targetFileName)
        return Result.success(targetFile)
    }

    /**
     * Fields of one chunk element: the id, from, to and method attributes, and the element's
     * trimmed text as hash.
     */
    data class ChecksumChunk(val id: Int, val from: Long, val to: Long, val method: String, val hash: String)

    /**
     * Attributes of the root file element; totalSize is 0 when the attribute is missing or not a
     * number.
     */
    data class ChecksumInfo(val name: String, val md5: String, val totalSize: Long, val chunks: List<ChecksumChunk>)

    /**
     * An empty checksum URL or an unparsable checksum yields null, which skips verification. A
     * checksum that could not be fetched fails the file.
     */
    private fun fetchChecksum(url: String): Result<ChecksumInfo?> {
        if (url.isEmpty()) return Result.success(null)
        return try {
            Net.http.newCall(Request.Builder().url(url).header("User-Agent", "GOG Galaxy").build())
                .execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    // An empty body parses to null, which skips verification rather than failing.
                    Result.success(parseChecksumXml(response.body?.string().orEmpty()))
                }
        } catch (e: Exception) {
            Timber.tag("GOG").w(e, "Checksum fetch failed: $url")
            Result.failure(IOException("Failed to fetch DLC checksum: ${e.message}", e))
        }
    }

    private fun verifyChecksum(file: File, checksum: ChecksumInfo?): Result<Unit> {
        if (checksum == null || checksum.md5.isEmpty()) {
            Timber.tag("GOG").i("Checksum unavailable for ${file.name}; skipping verification")
            return Result.success(Unit)
        }
        // Size is checked first, so a file of the wrong size fails without being hashed.
        if (checksum.totalSize > 0L && file.length() != checksum.totalSize) {
            return Result.failure(Exception("Size mismatch for ${file.name}: ${file.length()} != ${checksum.totalSize}"))
        }
        val actualMd5 = md5Of(file)
        // Hex digests are compared ignoring case because md5Of yields lowercase.
        if (!actualMd5.equals(checksum.md5, ignoreCase = true)) {
            return Result.failure(Exception("MD5 mismatch for ${file.name}: expected ${checksum.md5}, got $actualMd5"))
        }
        return Result.success(Unit)
    }

    internal fun md5Of(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 32-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    internal fun parseChecksumXml(xml: String): ChecksumInfo? {
        if (xml.isBlank()) return null
        return try {
            val factory = DocumentBuilderFactory.newInstance()
            // Refuses DOCTYPE declarations, so no DTDs or external entities are processed;
            // runCatching keeps a parser that lacks the feature from failing the parse.
            runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { factory.isExpandEntityReferences = false }
            val builder = factory.newDocumentBuilder()
            val doc = builder.parse(xml.byteInputStream())
            val root = doc.documentElement
            // Any other root element is treated as having no checksum.
            if (root.tagName != "file") return null
            val chunkElements = root.getElementsByTagName("chunk")
            val chunks = mutableListOf<ChecksumChunk>()
            for (i in 0 until chunkElements.length) {
                val el = chunkElements.item(i) as? Element ?: continue
                // Inside these arguments, continue skips the whole chunk when from or to is
                // missing or not a number, while a bad id falls back to the index i.
                chunks.add(
                    ChecksumChunk(
                        id = el.getAttribute("id").toIntOrNull() ?: i,
                        from = el.getAttribute("from").toLongOrNull() ?: continue,
                        to = el.getAttribute("to").toLongOrNull() ?: continue,
                        method = el.getAttribute("method"),
                        hash = el.textContent.trim(),
                    ),
                )
            }
            ChecksumInfo(
                name = root.getAttribute("name"),
                md5 = root.getAttribute("md5"),
                totalSize = root.getAttribute("total_size").toLongOrNull() ?: 0L,
                chunks = chunks,
            )
        } catch (e: Exception) {
            // Any parse error yields null, which verifyChecksum treats as a skip.
            Timber.tag("GOG").w(e, "Unparseable checksum XML")
            null
        }
    }

    internal fun fileNameFor(contentDisposition: String?, encodedPath: String, fallback: String): String {
        var name: String? = null
        if (contentDisposition != null) {
            // The RFC 5987 form filename*=charset''value is tried first; example: attachment;
            // filename*=UTF-8''my%20dlc.zip captures my%20dlc.zip.
            name = Regex("filename\\*\\s*=\\s*[^']*''([^;]+)", RegexOption.IGNORE_CASE)
                .find(contentDisposition)?.groupValues?.get(1)
                ?: Regex("filename\\s*=\\s*\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
                    .find(contentDisposition)?.groupValues?.get(1)
        }
        if (name == null) {
            // Last segment of the final URL path; an empty segment, as in a path ending in "/",
            // becomes null.
            name = encodedPath.substringAfterLast('/').ifEmpty { null }
        }
        // Percent-decoded as UTF-8, and a malformed escape keeps the raw text. Continuing the
        // example, my%20dlc.zip becomes "my dlc.zip", which safeName turns into "my_dlc.zip".
        name = name?.let { raw -> runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrElse { raw } }
        // Everything up to the last forward or back slash is dropped, so only a base name remains
        // even if the decoded value held a path.
        val safeName = name?.substringAfterLast('/')?.substringAfterLast('\\')?.let { safeName(it) }
        // Empty names and names reduced to "." or ".." fall back.
        return if (safeName.isNullOrEmpty() || safeName == "." || safeName == "..") fallback else safeName
    }

    /**
     * Trims, then replaces every character other than ASCII letters, digits, dot, underscore and
     * hyphen with an underscore; example: " my dlc+1.zip" becomes "my_dlc_1.zip".
     */
    private fun safeName(name: String): String =
        name.trim().replace(Regex("[^A-Za-z0-9._-]"), "_")

    /**
     * Extracts zip archives into [gameDir]; installers are listed in the pending-installer marker
     * so that they run before the next launch.
     */
    private fun applyFiles(gameDir: File, bonusDir: File, fileNames: List<String>, di: DownloadInfo) {
        val installers = mutableListOf<String>()
        // Removed first, so a reapply whose files include no installer leaves no stale marker
        // behind.
        File(bonusDir, "pending_installer.txt").delete()
        for (fileName in fileNames) {
            val file = File(bonusDir, fileName)
            // The IOException reaches install's catch and fails the whole install.
            if (!file.isFile) {
                throw IOException("Downloaded DLC file missing: ${file.absolutePath}")
            }
            when (file.extension.lowercase()) {
                "zip" -> extractZip(file, gameDir, di)
                "exe" -> {
                    installers.add(file.absolutePath)
                    Timber.tag("GOG").i("Installer ${file.name} will run before the next launch")
                }
                else -> Timber.tag("GOG").i("Left ${file.name} in ${bonusDir.absolutePath}; not an archive or installer")
            }
        }
        if (installers.isNotEmpty()) {
            for (installer in installers.map { File(it).name }) {
                // Clears completion records, so these installers run again at the next launch even
                // if an earlier run finished them.
                installedRecord(bonusDir, installer).delete()
            }
            // Absolute paths, one per line; installerCommand keeps only their file names.
            File(bonusDir, "pending_installer.txt").writeText(installers.joinToString("\n"))
            // A fresh marker starts without a failure flag from a previous launch.
            File(bonusDir, "installer_failed.txt").delete()
        }
    }

    private fun checkActive(di: DownloadInfo?) {
        // Throws IOException rather than CancellationException, so install's generic catch reports
        // it as a failed Result.
        if (di != null && !di.isActive()) throw IOException("Download cancelled")
    }

    internal fun extractZip(zip: File, targetDir: File, di: DownloadInfo?) {
        // A canonical root makes the prefix check in extractZipTarget compare resolved paths.
        val root = targetDir.canonicalFile
        ZipFile(zip).use { zipFile ->
            val entries = zipFile.entries().toList()
            // Validate all entries up front, so a malicious archive extracts nothing.
            for (entry in entries) {
                // The same check as in the loop below, run over every entry before any file is
                // written.
                extractZipTarget(root, entry.name)
            }
            for (entry in entries) {
                checkActive(di)
                val target = extractZipTarget(root, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                    continue
                }
                target.parentFile?.mkdirs()
                // The temp file sits in the target's own directory, so the move below stays within
                // one directory.
                val temp = File.createTempFile(".gog-", ".part", target.parentFile)
                try {
                    zipFile.getInputStream(entry).use { input ->
                        temp.outputStream().use { output ->
                            val buffer = ByteArray(256 * 1024)
                            while (true) {
                                checkActive(di)
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    // REPLACE_EXISTING overwrites any file already at the target path in the game
                    // directory.
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    // After a successful move the temp path no longer exists and this does
                    // nothing; after a failure it removes the partial copy.
                    temp.delete()
                }
            }
        }
    }

    private fun extractZipTarget(root: File, entryName: String): File {
        // canonicalFile resolves ".", ".." and symlinks; example: entry "../x" under /game
        // resolves to /x and is rejected.
        val target = File(root, entryName).canonicalFile
        // Appending the separator keeps /game2 from passing as inside /game; the root itself is
        // allowed.
        if (target != root && !target.path.startsWith(root.path + File.separator)) {
            throw IOException("Zip entry escapes the install directory: $entryName")
        }
        return target
    }

    private fun installedRecord(bonusDir: File, installerFileName: String): File =
        File(bonusDir, "$installerFileName.installed")

    /**
     * Builds the launch-time command that runs the pending installers of [marker] and records
     * their completion. Null when nothing can or needs to run; a marker without any installer
     * left to run is removed.
     *
     * The installers are pointed at a `rootdir` symlink inside the DLC directory that links to
     * [gameDir].
     */
    fun installerCommand(gameDir: File, marker: File): String? {
        // Without a parent directory the marker cannot locate its installers.
        val bonusDir = marker.parentFile ?: return null
        // Only the file name of each listed path is kept, and it is resolved inside the marker's
        // own directory.
        val listed = marker.readLines()
            .filter { it.isNotBlank() }
            .map { File(bonusDir, File(it.trim()).name) }
        val installers = listed.filter { it.isFile }
        for (missing in listed - installers.toSet()) {
            Timber.tag("GOG").w("Pending DLC installer missing: ${missing.absolutePath}")
        }
        if (installers.isEmpty()) {
            Timber.tag("GOG").w("No pending DLC installer left, dropping marker: ${marker.absolutePath}")
            marker.delete()
            return null
        }
        // If some installers are missing, the marker is kept and nothing runs, so a partial set is
        // never installed.
        if (installers.size != listed.size) {
            Timber.tag("GOG").w("DLC installers of ${bonusDir.name} are incomplete; staying pending")
            return null
        }
        // Installers with a .installed record finished in an earlier launch and are skipped.
        val pending = installers.filter { !installedRecord(bonusDir, it.name).isFile }
        if (pending.isEmpty()) {
            marker.delete()
            return null
        }
        // The failure flag is cleared before retrying, so afterwards it reflects only the coming
        // run.
        File(bonusDir, "installer_failed.txt").let { failed ->
            if (failed.exists()) {
                Timber.tag("GOG").w("DLC installer of ${bonusDir.name} exited non-zero last launch; retrying")
                failed.delete()
            }
        }
        val rootLink = File(bonusDir, "rootdir")
        // Anything at this path that is not a symlink is replaced; if creation still yields no
        // symlink, the installers stay pending.
        if (!FileUtils.isSymlink(rootLink)) {
            if (rootLink.exists()) rootLink.delete()
            FileUtils.symlink(gameDir, rootLink)
            if (!FileUtils.isSymlink(rootLink)) {
                Timber.tag("GOG").e("Failed to create ${rootLink.absolutePath}; DLC installer of ${bonusDir.name} stays pending")
                return null
            }
        }
        // This is the DLC directory as the launched installers address it; it matches the host
        // layout installDir/_gog_bonus/<name> only when drive A: maps to the game directory.
        val bonusWinDir = "A:\\_gog_bonus\\${bonusDir.name}"
        val rootDir = "$bonusWinDir\\rootdir"
        // Inno Setup's unattended switches: no UI, no message boxes, no restart, no cancel, with
        // the install folder pointed at rootdir.
        val options = "/VERYSILENT /SUPPRESSMSGBOXES /NORESTART /NOCANCEL /DIR=$rootDir"
        // Example with pending a.exe and b.exe: "...\a.exe <options> && echo done>
        // ...\a.exe.installed && ...\b.exe <options> && echo done> ...\b.exe.installed"; each
        // record is written only when its installer exits with zero.
        val installerCommands = pending.joinToString(" && ") { installer ->
            "$bonusWinDir\\${installer.name} $options && echo done> $bonusWinDir\\${installedRecord(bonusDir, installer.name).name}"
        }
        // The marker is deleted only when every step succeeds. A failing step skips the rest and
        // writes installer_failed.txt, which the next call reports and clears. Finished installers
        // keep their .installed records, so a retry runs only the others.
        return "$installerCommands && del /Q $bonusWinDir\\pending_installer.txt || echo failed> $bonusWinDir\\installer_failed.txt"
    }
}
