/*
 * Finds the redistributable installers that shipped with a game and pulls the matching VC runtime
 * DLLs out of the cabinets embedded in them. The installers come from the container extra, from
 * the RunProcess steps of the Steam install script and from the _CommonRedist layout, and cmd/bat
 * scripts are replaced by the installers they name. placeComponent gathers them through
 * installersFor; placeCandidates then filters each one by its version resource and product name,
 * and inventory and collect unpack its cabinets recursively under a scratch directory. identify
 * keeps DLLs whose names are allowed and whose major version matches, and select keeps the highest
 * version per name and machine before writing into system32 or syswow64. Two process-wide caches,
 * for content hashes and for inventories, persist across calls until clearCache; familiesOf is a
 * separate probe that reports which runtime families a set of installers installs.
 */
package app.jalmetra.utils

import android.content.Context
import app.jalmetra.data.GameSource
import app.jalmetra.gamefixes.CabArchive
import app.jalmetra.gamefixes.LibarchiveCabEntryExtractor
import app.jalmetra.service.SteamService
import com.caltania.container.Container
import com.caltania.core.FileUtils
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import timber.log.Timber

/**
 * Pulls the VC runtime DLLs out of redistributable installers that are already on disk
 * and places them into a Wine prefix. Each DLL's version resource is checked against
 * the wanted runtime before it is written.
 */
object RedistInstallerExtractor {

    /**
     * expandInstallers keeps only these extensions, so anything else is dropped, including files a
     * script expands to.
     */
    private val INSTALLER_EXTENSIONS = setOf("exe", "msi", "cab")

    // cmd/bat scripts are expanded into the installers they run.
    private val SCRIPT_EXTENSIONS = setOf("cmd", "bat")

    // Installer types a script may run.
    private val SCRIPT_TARGET_EXTENSIONS = setOf("exe", "msi")

    /**
     * Group 1 is a double-quoted token without its quotes and group 2 is any run of non-space
     * characters. For example, start /wait "%~dp0vc_redist.x64.exe" /q yields start, /wait,
     * %~dp0vc_redist.x64.exe and /q.
     */
    private val SCRIPT_TOKEN = Regex("\"([^\"]+)\"|(\\S+)")

    /**
     * In batch files %~dp0 expands to the script's own directory, so stripping it leaves a path
     * relative to the folder resolveScriptPath starts from.
     */
    private val SCRIPT_DIR_VARIABLE = Regex("(?i)%~dp0")

    // Installers larger than this are skipped.
    private const val MAX_INSTALLER_BYTES = 200L * 1024 * 1024

    // Total bytes unpacked from one installer.
    private const val CABINET_BUDGET_BYTES = 512L * 1024 * 1024

    // Bytes unpacked while probing an installer for embedded installers.
    private const val NESTED_BUDGET_BYTES = 64L * 1024 * 1024
    /**
     * nestedFamily compares its count of checked embedded executables with this cap, both before
     * opening another cabinet and before each member, so at most this many members are examined
     * per installer.
     */
    private const val MAX_NESTED_CABINETS = 6
    /**
     * Members above this size are not read as DLLs in collect, but they can still be scanned for
     * nested cabinets.
     */
    private const val MAX_ENTRY_BYTES = 32 * 1024 * 1024L

    // Prefixes cabinet member names may carry.
    private val MEMBER_PREFIXES = listOf("f_central_", "nosxs_", "ul_", "f_")

    // Suffixes a member name carries beyond the DLL file name.
    private val MEMBER_SUFFIXES = listOf(".dll_amd64", ".dll_x86", "_amd64", "_x64", "_x86", ".dll")

    // Name prefixes of redistributable installers.
    private val INSTALLER_NAME_PREFIXES = listOf("vc_redist", "vcredist", "dxsetup", "oalinst", "physx")

    // Products whose installers are skipped when placing a runtime.
    private val NON_VC_PRODUCT = Regex("(?i)\\.NET|Framework")

    // Products that are not VC runtimes.
    private val NOT_A_VC_RUNTIME = Regex("(?i)\\.NET|Framework|DirectX|PhysX|OpenAL")

    // Year in a VC++ product name.
    private val VC_PRODUCT = Regex("(?i)Visual C\\+\\+ (20\\d\\d)")

    // Unreal games ship redists under <game>\Engine\Extras\Redist\en-us.
    private val UNREAL_REDIST_PATH = listOf("Engine", "Extras", "Redist", "en-us")

    /**
     * These names are compared with the lowercased file name, so matching ignores case.
     */
    private val UNREAL_INSTALLERS = setOf(
        "vc_redist.x64.exe", "vc_redist.x86.exe",
        "ue4prereqsetup_x64.exe", "ue4prereqsetup_x86.exe",
        "ueprereqsetup_x64.exe", "ueprereqsetup_x86.exe",
    )

    // Runtime family to the major file version of its DLLs.
    private val FAMILY_MAJOR_VERSIONS = mapOf(
        "vcrun2005" to 8,
        "vcrun2008" to 9,
        "vcrun2010" to 10,
        "vcrun2012" to 11,
        "vcrun2013" to 12,
        "vcrun2022" to 14,
    )

    // DLLs that are never placed from installers.
    private val NEVER_PLACED = Regex(
        "(?i)^(ucrtbase|api-ms-win-.*|vcruntime140_threads)\\.dll$",
    )

    // Caches that may be used from several threads at once.
    private val inventories = ConcurrentHashMap<String, List<InventoryEntry>>()
    /**
     * Maps "path:size:mtime" to "size:sha256"; that value keys inventories. A copy of the same
     * installer at another path therefore reuses the inventory, while a resized or touched file is
     * hashed again.
     */
    private val contentKeys = ConcurrentHashMap<String, String>()

    /**
     * Unlike childDir, this returns every case-insensitive match, because a case-sensitive file
     * system can hold both Engine and engine.
     */
    private fun childDirs(dir: File, name: String): List<File> =
        dir.listFiles()?.filter { it.isDirectory && it.name.equals(name, ignoreCase = true) } ?: emptyList()

    /** Installer files a cmd/bat file runs, resolved beside the script. */
    internal fun scriptTargets(script: File): List<File> {
        // A script without a parent directory has nowhere to resolve its targets against.
        val dir = script.parentFile ?: return emptyList()
        // Any read error gives empty text, so only siblings that pass looksLikeInstaller are
        // returned. ISO-8859-1 maps each byte to one char, so decoding never fails on odd script
        // bytes.
        val text = runCatching {
            // Reads at most 64 KiB of the script.
            script.inputStream().use { input ->
                val bytes = ByteArray(64 * 1024)
                var count = 0
                // read may return fewer bytes than asked, so the loop continues until end of
                // stream or a full buffer; anything past 64 KiB is ignored.
                while (count < bytes.size) {
                    val n = input.read(bytes, count, bytes.size - count)
                    if (n <= 0) break
                    count += n
                }
                String(bytes, 0, count, Charsets.ISO_8859_1)
            }
        }.getOrNull().orEmpty()
        // Only tokens ending in .exe or .msi are kept; switches, commands and paths that don't
        // resolve drop out.
        val referenced = SCRIPT_TOKEN.findAll(text)
            .map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
            .filter { token ->
                SCRIPT_TARGET_EXTENSIONS.any {
                    token.lowercase(Locale.ROOT).endsWith(".$it")
                }
            }
            .mapNotNull { resolveScriptPath(dir, it) }
            .toList()
        // Installers beside the script are added too; when the script names none,
        // only those that look like redistributable installers.
        val siblings = dir.listFiles()
            ?.filter { it.isFile && it.extension.lowercase(Locale.ROOT) in SCRIPT_TARGET_EXTENSIONS }
            ?.filter { referenced.isNotEmpty() || looksLikeInstaller(it) }
            ?.sortedBy { it.name }
            .orEmpty()
        Timber.d("${script.name} names $referenced, siblings $siblings")
        // Referenced files come first in script order, then the siblings by name; expandInstallers
        // later removes files that appear in both.
        return referenced + siblings
    }

    /** Installers under _CommonRedist/vcredist, one subdirectory after another. */
    internal fun steamworksLayoutInstallers(gameDir: File): List<File> {
        // Each level takes the first case-insensitive match only.
        val vcredist = childDir(gameDir, "_CommonRedist")?.let { childDir(it, "vcredist") }
            ?: return emptyList()
        // Subfolders are taken by name, then the exes inside each by name, so
        // 2010/vcredist_x64.exe comes before 2012/vcredist_x86.exe.
        return vcredist.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedBy { it.name }
            ?.flatMap { folder ->
                folder.listFiles()
                    ?.filter { it.isFile && it.name.endsWith(".exe", ignoreCase = true) }
                    ?.sortedBy { it.name }
                    .orEmpty()
            }
            .orEmpty()
    }

    /** Installers under Engine/Extras/Redist/en-us of an Unreal game tree. */
    fun unrealLayoutInstallers(gameDir: File): List<File> {
        // Each step replaces the list with all matching children of every directory in it, so
        // after four steps it holds every Engine/Extras/Redist/en-us variant directly under
        // gameDir. An empty list at any step ends with no installers.
        val redistDirs = UNREAL_REDIST_PATH.fold(listOf(gameDir)) { dirs, sub ->
            dirs.flatMap { childDirs(it, sub) }
        }
        return redistDirs
            .flatMap { it.listFiles()?.toList().orEmpty() }
            .filter { it.isFile && it.name.lowercase(Locale.ROOT) in UNREAL_INSTALLERS }
            .sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    // SHA-256 of the installer's content, cached per path, size and modification time.
    private fun contentKey(installer: File): String {
        // canonicalPath can throw an IOException, in which case the absolute path is used.
        val path = runCatching { installer.canonicalPath }.getOrNull() ?: installer.absolutePath
        val base = "$path:${installer.length()}:${installer.lastModified()}"
        // A hit means the file is not read at all.
        contentKeys[base]?.let { return it }
        val digest = MessageDigest.getInstance("SHA-256")
        installer.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The length is prefixed to the hex digest; a 1024-byte file gives "1024:" followed by 64
        // hex characters.
        val hash = "${installer.length()}:" +
            digest.digest().joinToString("") { "%02x".format(it) }
        // If two threads hash the same file, whichever stores first wins, and both return that
        // same string.
        return contentKeys.putIfAbsent(base, hash) ?: hash
    }

    /**
     * After this the next placeComponent hashes and unpacks every installer again.
     */
    fun clearCache() {
        inventories.clear()
        contentKeys.clear()
    }

    /**
     * recordVcRuntime looks for both names in system32 and in syswow64, so up to four files are
     * read.
     */
    private val VC_RUNTIME_DLLS = listOf("msvcp140.dll", "vcruntime140.dll")

    /** Highest of [fileVersions] whose major version is that of vcrun2022, or null. */
    internal fun vcRuntimeVersionFor(
        fileVersions: Collection<Long>,
    ): SteamInstallScriptRegistry.VcRuntimeVersion? {
        // This resolves to 14. A file version packs four 16-bit parts with the major in the top 16
        // bits, so ushr 48 extracts it: 14.40.x.x passes and 12.0.x.x is dropped.
        val wine = FAMILY_MAJOR_VERSIONS.getValue("vcrun2022")
        return fileVersions
            .filter { (it ushr 48).toInt() == wine }
            .maxOrNull()
            ?.let { SteamInstallScriptRegistry.VcRuntimeVersion.fromFileVersion(it) }
    }

    /**
     * Raises the VC runtime version recorded for [prefixDir] to that of the runtime DLLs
     * in [windowsDir].
     */
    fun recordVcRuntime(identifier: String, windowsDir: File, prefixDir: File) {
        // Only vcrun2022 versions are recorded; other identifiers leave the prefix untouched.
        if (identifier != "vcrun2022") return
        try {
            // Missing files are filtered out and files without a readable version are dropped by
            // mapNotNull.
            val versions = listOf("system32", "syswow64").flatMap { arch ->
                VC_RUNTIME_DLLS.map { File(File(windowsDir, arch), it) }
            }.filter { it.isFile }.mapNotNull { PeVersionReader.read(it)?.fileVersion }
            // The registry is called only when at least one 14.x version was read.
            vcRuntimeVersionFor(versions)?.let {
                SteamInstallScriptRegistry.raiseVcRuntimeVersion(prefixDir, it)
            }
        } catch (e: Exception) {
            Timber.w(e, "Failed to record the VC runtime version")
        }
    }

    /**
     * Places [identifier] from the game's own redistributable installers into [windowsDir].
     * Returns false when the installers don't give its DLLs for both architectures, so the
     * hosted archive is used instead.
     */
    fun placeComponent(
        context: Context,
        container: Container,
        identifier: String,
        windowsDir: File,
    ): Boolean {
        // Unknown families return false before any disk search, so the caller falls back at once.
        if (identifier !in FAMILY_MAJOR_VERSIONS) return false
        return try {
            val installers = installersFor(container, PreInstallSteps.getGameDir(container))
            if (installers.isEmpty()) {
                Timber.i("No redistributable installers on disk for $identifier, using hosted archive")
                return false
            }
            // allowedDlls turns each family's array in this JSON into lowercase DLL file names.
            val componentsJson = JSONObject(
                FileUtils.readString(context, "wincomponents/wincomponents.json"),
            )
            // Lists are built for every family, not only the requested one. The cached inventory
            // is keyed by content alone, so it must keep DLLs of all families to serve later
            // requests for other runtimes.
            val allowed = FAMILY_MAJOR_VERSIONS.keys.associateWith { allowedDlls(componentsJson, it) }
            // A fixed scratch directory under the app cache, emptied before and after each
            // installer is unpacked.
            val workDir = File(context.cacheDir, "redist-installer-extract")
            val candidates = placeCandidates(
                installers,
                identifier,
                allowed,
                windowsDir,
                workDir,
                unpacker = CabinetUnpacker { cabinet, target, budget ->
                    LibarchiveCabEntryExtractor.extractAll(cabinet, target, budget)
                },
            )
            // placeCandidates has already written the selected DLLs at this point, even when this
            // method goes on to return false.
            val names = candidates.map { it.name.removeSuffix(".dll") }.distinct()
            if (candidates.isEmpty()) {
                Timber.i("Redistributable installers gave no $identifier DLLs, using hosted archive")
                false
            } else if (!coversBothArchitectures(candidates)) {
                Timber.i("Redistributable installers gave $identifier DLLs for one architecture only " +
                    "(${names.joinToString()}), using hosted archive")
                false
            } else {
                Timber.i("Placed $identifier from game installers: ${names.joinToString()}")
                true
            }
        } catch (e: Exception) {
            // Any failure, including a missing or malformed JSON asset, leads to the hosted
            // archive.
            Timber.w(e, "Extracting $identifier from game installers failed, using hosted archive")
            false
        }
    }

    /**
     * Installer files that shipped with the game: those listed in the container extra,
     * those run by the Steam install script, and those under _CommonRedist/vcredist.
     */
    fun installersFor(container: Container, gameDir: File?): List<File> {
        // The extra holds one path per line, and blank lines are ignored.
        val fromExtra = container.getExtra("redist_installers", "")
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { File(it) }
            .toList()
        // Install-script steps are read only for Steam containers whose game directory exists.
        val fromScripts = gameDir
            ?.takeIf { it.isDirectory && isSteam(container) }
            ?.let { scriptStepInstallers(it, fetchInstallScript(container)) }
            .orEmpty()
        // The Steamworks layout is checked whatever the game source.
        val fromKnownLayouts = gameDir?.let(::steamworksLayoutInstallers).orEmpty()
        if (fromExtra.isNotEmpty()) Timber.d("Redistributable installers from container extra: $fromExtra")
        if (fromScripts.isNotEmpty()) Timber.d("Redistributable installers from install scripts: $fromScripts")
        if (fromKnownLayouts.isNotEmpty()) Timber.d("Redistributable installers from _CommonRedist/vcredist: $fromKnownLayouts")
        // Container extra first, then install scripts, then the Steamworks layout.
        return expandInstallers(fromExtra + fromScripts + fromKnownLayouts)
    }

    /** Installers run by the RunProcess steps of a Steam install script, with scripts expanded. */
    fun scriptStepInstallers(gameDir: File, installScript: String?): List<File> =
        expandInstallers(
            SteamInstallScriptRegistry.runProcessSteps(gameDir, installScript)
                .mapNotNull { it.file },
        )

    /** Runtime families ([FAMILY_MAJOR_VERSIONS] keys) that [installers] install. */
    fun familiesOf(
        installers: List<File>,
        workDir: File = File(System.getProperty("java.io.tmpdir") ?: ".", "redist-installer-probe"),
        unpacker: CabinetUnpacker = CabinetUnpacker { cabinet, target, budget ->
            LibarchiveCabEntryExtractor.extractAll(cabinet, target, budget)
        },
    ): Set<String> {
        // LinkedHashSet keeps the order in which families were first found and drops duplicates.
        val found = LinkedHashSet<String>()
        for (installer in installers) {
            // Installers without a readable version resource are skipped here, unlike
            // placeCandidates, which still inventories them.
            val version = PeVersionReader.read(installer) ?: continue
            // NOT_A_VC_RUNTIME is stricter than NON_VC_PRODUCT, so DirectX, PhysX and OpenAL
            // installers are rejected too.
            if (isNotAVcRuntime(installer.name, version)) continue
            // Without a family of its own, the installer is probed for installers
            // embedded in its cabinets.
            val family = vcFamily(version)
                ?: installer.takeIf { it.length() <= MAX_INSTALLER_BYTES }
                    ?.let { nestedFamily(it, workDir, unpacker) }
            if (family == null) {
                Timber.d("${installer.name} version ${version.majorVersion} is not a VC runtime")
                continue
            }
            Timber.i("${installer.name} is a $family installer")
            found += family
        }
        return found
    }

    /**
     * ProductName is checked first, then FileDescription; the first string that matches is logged.
     */
    private fun isNotAVcRuntime(name: String, version: PeVersionReader.Info): Boolean {
        val other = listOfNotNull(version.strings["ProductName"], version.strings["FileDescription"])
            .firstOrNull { NOT_A_VC_RUNTIME.containsMatchIn(it) } ?: return false
        Timber.d("$name installs '$other', not a VC runtime")
        return true
    }

    // Family from the major file version, else from the year in the product name.
    private fun vcFamily(version: PeVersionReader.Info): String? {
        // A matching major wins, so major 12 gives vcrun2013. Otherwise the year in a name such as
        // "Visual C++ 2019 Redistributable" is handed to VcRedistYears.component.
        FAMILY_MAJOR_VERSIONS.entries.firstOrNull { it.value == version.majorVersion }?.let { return it.key }
        val product = version.strings["ProductName"].orEmpty()
        // Product names without "Visual C++ 20xx" give null.
        val year = VC_PRODUCT.find(product)?.groupValues?.get(1)?.toIntOrNull() ?: return null
        return VcRedistYears.component(year)
    }

    // Family of the first VC runtime installer found in the cabinets embedded in [installer].
    private fun nestedFamily(installer: File, workDir: File, unpacker: CabinetUnpacker): String? {
        // Leftovers from an earlier probe are wiped so they cannot mix with this installer's
        // members.
        workDir.deleteRecursively()
        return try {
            // After the wipe, false from mkdirs means the directory could not be created.
            if (!workDir.mkdirs()) return null
            // One 64 MiB budget is shared by all cabinets of this installer.
            var budget = NESTED_BUDGET_BYTES
            var checked = 0
            for (location in CabArchive.locateAll(installer)) {
                if (budget <= 0L || checked >= MAX_NESTED_CABINETS) break
                // Named by the cabinet's offset, which is unique within one installer.
                val cabinet = File(workDir, "probe-${location.offset}.cab")
                // A failure while slicing, normalizing or unpacking only skips this cabinet; the
                // sliced copy is deleted either way.
                val entries = try {
                    CabArchive.slice(installer, location, cabinet)
                    CabArchive.normalizeFileTable(cabinet)
                    val dir = File(workDir, "probe-${location.offset}")
                    unpacker.unpackAll(cabinet, dir, budget)
                } catch (e: Exception) {
                    Timber.d(e, "Probing cabinet at ${location.offset} in ${installer.name} failed")
                    emptyList()
                } finally {
                    cabinet.delete()
                }
                // The budget drops by the bytes actually unpacked and may go negative, which stops
                // the next iteration.
                budget -= entries.sumOf { it.second.length() }
                // Executables first, then MSI packages.
                entries
                    .filter { it.first.endsWith(".exe", true) || it.first.endsWith(".msi", true) }
                    .sortedBy { if (it.first.endsWith(".exe", true)) 0 else 1 }
                    .forEach { (name, file) ->
                        if (checked >= MAX_NESTED_CABINETS) return@forEach
                        // Members are counted before the MZ check, so non-PE members use up the
                        // cap as well.
                        checked++
                        if (!isPortableExecutable(file)) return@forEach
                        val version = PeVersionReader.read(file)
                        if (version != null && !isNotAVcRuntime(name, version)) {
                            vcFamily(version)?.let { family ->
                                Timber.d("${installer.name} carries $name, a $family installer")
                                // This returns from nestedFamily straight out of the forEach
                                // lambda, and the finally block still deletes workDir.
                                return@nestedFamily family
                            }
                        }
                    }
            }
            // No embedded VC installer was found within the cap and the budget.
            null
        } finally {
            workDir.deleteRecursively()
        }
    }

    /** Replaces cmd/bat scripts with the installers they run and keeps existing installer files, each once. */
    internal fun expandInstallers(files: List<File>): List<File> {
        // Keying by canonical path means a file reached both through a script and directly is
        // added once, at its first position.
        val seen = HashSet<String>()
        return buildList {
            files
                .flatMap {
                    // Scripts are expanded one level only: scriptTargets returns only exe and msi
                    // files, so a script that calls another script adds nothing for it.
                    if (it.extension.lowercase(Locale.ROOT) in SCRIPT_EXTENSIONS) {
                        scriptTargets(it)
                    } else {
                        listOf(it)
                    }
                }
                .forEach { file ->
                    if (!file.isFile ||
                        file.extension.lowercase(Locale.ROOT) !in INSTALLER_EXTENSIONS
                    ) return@forEach
                    val key = runCatching { file.canonicalPath }.getOrNull() ?: file.absolutePath
                    if (seen.add(key)) add(file)
                }
        }
    }

    /**
     * Any failure while parsing the game id or looking up app info yields a null install script.
     */
    private fun fetchInstallScript(container: Container): String? =
        runCatching {
            SteamService.getAppInfoOf(ContainerUtils.extractGameIdFromContainerId(container.id))?.installScript
        }.getOrNull()

    /**
     * Filters the installers, inventories each one with content caching, keeps the DLLs of
     * [runtime], selects the best per name and machine, writes them under [windowsDir] and returns
     * what it wrote.
     */
    private fun placeCandidates(
        installers: List<File>,
        runtime: String,
        allowedByRuntime: Map<String, Set<String>>,
        windowsDir: File,
        workDir: File,
        cache: MutableMap<String, List<InventoryEntry>> = inventories,
        unpacker: CabinetUnpacker,
    ): List<Candidate> {
        val wanted = FAMILY_MAJOR_VERSIONS[runtime] ?: return emptyList()
        val allowed = allowedByRuntime[runtime].orEmpty()
        // With no allowed DLLs, nothing is unpacked.
        if (allowed.isEmpty()) return emptyList()
        // The union of all families' allowed stems, so a cached inventory also holds other
        // families' DLLs.
        val allAllowed = allowedByRuntime.values.flatten().map { it.removeSuffix(".dll") }.toSet()
        val candidates = installers.flatMap { installer ->
            if (!installer.isFile) {
                Timber.d("Skipping missing installer ${installer.absolutePath}")
                return@flatMap emptyList()
            }
            // The size is checked before the version is read or the file is hashed.
            if (installer.length() > MAX_INSTALLER_BYTES) {
                Timber.i("Skipping ${installer.name}, larger than $MAX_INSTALLER_BYTES bytes")
                return@flatMap emptyList()
            }
            val info = PeVersionReader.read(installer)
            // A version-resource miss falls to inventory, which checks each
            // cabinet member's own version resource.
            info?.majorVersion?.let { decorated ->
                if (decorated in FAMILY_MAJOR_VERSIONS.values && decorated != wanted) {
                    Timber.d("Skipping ${installer.name}, version $decorated is not $runtime")
                    return@flatMap emptyList()
                }
            }
            val manifest = info?.strings
            // Installers of .NET Framework products are skipped.
            val foreignProduct = listOfNotNull(
                manifest?.get("ProductName"),
                manifest?.get("FileDescription"),
            ).firstOrNull { NON_VC_PRODUCT.containsMatchIn(it) }
            // NON_VC_PRODUCT does not cover DirectX, PhysX or OpenAL, so those installers are
            // still inventoried here.
            if (foreignProduct != null) {
                Timber.i("Skipping ${installer.name} for $runtime, it installs '$foreignProduct'")
                return@flatMap emptyList()
            }
            // The inventory holds DLLs of every family, so a later call for another runtime reuses
            // it without unpacking.
            cache.getOrPut(contentKey(installer)) {
                inventory(installer, allAllowed, workDir, unpacker)
            }.mapNotNull { entry -> identify(entry, runtime, wanted, allowed) }
                .also { Timber.i("Found ${it.size} $runtime DLLs in ${installer.absolutePath}") }
        }
        // Selection happens before writing, so at most one file per name and machine is written:
        // the highest version.
        return select(candidates).onEach { candidate ->
            val target = if (candidate.machine == 0x8664) "system32" else "syswow64"
            File(File(windowsDir, target), candidate.name).run {
                parentFile?.mkdirs()
                // An existing DLL of the same name is overwritten.
                writeBytes(candidate.bytes)
            }
            Timber.d("Placed ${candidate.name} ${versionString(candidate.version)} into $target")
        }
    }

    /**
     * Takes the first name candidate that is allowed. A member f_central_msvcp140_x64 whose
     * OriginalFilename is msvcp140.dll becomes msvcp140.dll.
     */
    internal fun identify(entry: InventoryEntry, family: String, wanted: Int, allowed: Set<String>): Candidate? {
        val version = entry.info
        val allowedStems = allowed.map { it.removeSuffix(".dll") }.toSet()
        val name = nameCandidates(version, entry.memberName).firstOrNull { it in allowedStems }
            ?.let { "$it.dll" } ?: return null
        // allowedDlls already drops these names, but the check is repeated on the chosen name.
        if (NEVER_PLACED.matches(name)) return null
        val fileVersion = version.fileVersion ?: return null
        // Inventory entries can carry any family's major, so this narrows them to the requested
        // family.
        if (version.majorVersion != wanted) {
            Timber.d("Ignoring $name ${versionString(fileVersion)} from ${entry.memberName}, not $family")
            return null
        }
        return Candidate(entry.bytes, name, version.machine, fileVersion)
    }

    /**
     * Keeps the DLL bytes in memory because collect deletes each unpacked file right after reading
     * it.
     */
    internal class InventoryEntry(
        val memberName: String,
        val info: PeVersionReader.Info,
        val bytes: ByteArray,
    )

    /**
     * Returns pairs of member name and unpacked file. byteBudget is what remains, and callers
     * subtract the returned file lengths from their own budgets.
     */
    fun interface CabinetUnpacker {
        fun unpackAll(
            cabinet: File,
            targetDir: File,
            byteBudget: Long,
        ): List<Pair<String, File>>
    }

    /**
     * machine is the PE machine value; version packs four 16-bit parts, major first.
     */
    internal data class Candidate(
        val bytes: ByteArray,
        val name: String,
        val machine: Int,
        val version: Long,
    )

    /**
     * A mutable holder, so that recursive collect calls draw from one shared total.
     */
    private class Budget(var remaining: Long)

    /** Runtime DLLs found in the cabinets of [installer], unpacked under [workDir]. */
    private fun inventory(
        installer: File,
        allowed: Set<String>,
        workDir: File,
        unpacker: CabinetUnpacker,
    ): List<InventoryEntry> {
        workDir.deleteRecursively()
        return try {
            if (!workDir.mkdirs()) {
                Timber.w("Cannot create ${workDir.absolutePath}")
                return emptyList()
            }
            mutableListOf<InventoryEntry>().also {
                try {
                    // On an error the entries collected so far are kept and returned.
                    collect(installer, 0, allowed, workDir, unpacker, Budget(CABINET_BUDGET_BYTES), it)
                } catch (e: Exception) {
                    Timber.w(e, "Unpacking ${installer.name} failed")
                }
                Timber.i("Unpacked ${installer.absolutePath}: ${it.size} runtime DLLs")
            }
        } finally {
            workDir.deleteRecursively()
        }
    }

    // Walks the cabinets in [container], down to two levels of nesting, adding runtime DLLs to [sink].
    private fun collect(
        container: File,
        depth: Int,
        allowed: Set<String>,
        workDir: File,
        unpacker: CabinetUnpacker,
        budget: Budget,
        sink: MutableList<InventoryEntry>,
    ) {
        val cabinets = CabArchive.locateAll(container)
        if (cabinets.isNotEmpty()) {
            Timber.d("${container.name}: ${cabinets.size} cabinets at depth $depth")
        }
        // The budget is shared with nested calls, so a deep member can use it up for the remaining
        // outer cabinets.
        for (location in cabinets) {
            if (budget.remaining <= 0L) {
                Timber.w("Extraction budget used up, stopping at ${container.name}")
                break
            }
            // Depth and offset alone can repeat when two members at the same depth hold cabinets
            // at the same offset; nanoTime keeps the names apart.
            val target = File(workDir, "d$depth-${location.offset}-${System.nanoTime()}")
            val cabinet = File(target.path + ".cab")
            val entries = try {
                try {
                    CabArchive.slice(container, location, cabinet)
                    // Collapses aliased entries in the cabinet's file table.
                    if (CabArchive.normalizeFileTable(cabinet)) {
                        Timber.i("Collapsed aliased entries of the cabinet at ${location.offset} in ${container.name}")
                    }
                    // The remaining budget is passed so the unpacker can stop early.
                    unpacker.unpackAll(cabinet, target, budget.remaining)
                } catch (e: Exception) {
                    Timber.w(e, "Cabinet at ${location.offset} in ${container.name} could not be unpacked")
                    emptyList()
                }
            } finally {
                cabinet.delete()
            }
            if (entries.isEmpty()) {
                Timber.w("Cabinet at ${location.offset} in ${container.name} gave no entries")
            }
            // The budget may go negative, which stops the next loop pass here and in every caller.
            budget.remaining -= entries.sumOf { it.second.length() }
            entries.forEach { (memberName, file) ->
                val inventoryEntry = file.takeIf {
                    // Only files up to 32 MiB that start with MZ are version-read; others go
                    // straight to the nested scan.
                    it.length() <= MAX_ENTRY_BYTES && isPortableExecutable(it)
                }?.let {
                    inventoryEntry(it, memberName, allowed)
                }
                when {
                    inventoryEntry != null -> sink += inventoryEntry
                    // Members that are not runtime DLLs may hold cabinets of their own.
                    depth < 2 -> try {
                        collect(file, depth + 1, allowed, workDir, unpacker, budget, sink)
                    } catch (e: Exception) {
                        Timber.d(e, "Scanning $memberName from ${container.name} failed")
                    }
                }
                // Each member is deleted after use; its bytes live on in InventoryEntry.
                file.delete()
            }
        }
    }

    private fun isPortableExecutable(file: File): Boolean = runCatching {
        file.inputStream().use { input ->
            val magic = ByteArray(2)
            // A read shorter than two bytes counts as not a PE file.
            input.read(magic) == 2 && magic[0] == 'M'.code.toByte() && magic[1] == 'Z'.code.toByte()
        }
    }.getOrDefault(false)

    /**
     * Keeps only x64 or x86 builds with a known family major, an allowed name and no hybrid flag.
     */
    private fun inventoryEntry(file: File, memberName: String, allowed: Set<String>): InventoryEntry? {
        val version = PeVersionReader.read(file) ?: return null
        if (version.machine != 0x8664 && version.machine != 0x14C) return null
        if (version.majorVersion !in FAMILY_MAJOR_VERSIONS.values) return null
        if (nameCandidates(version, memberName).none { it in allowed }) return null
        if (version.hybrid) {
            Timber.d("Ignoring $memberName, ARM64EC/ARM64X build")
            return null
        }
        return InventoryEntry(memberName, version, file.readBytes())
    }

    /**
     * The order matters because identify takes the first allowed name. An InternalName of
     * msvcr100_clr0400.dll yields msvcr100_clr0400 and then msvcr100; empty strings are removed
     * and duplicates keep their first place.
     */
    internal fun nameCandidates(version: PeVersionReader.Info, memberName: String): List<String> =
        listOfNotNull(
            version.strings["OriginalFilename"]?.fileStem(),
            version.strings["InternalName"]?.fileStem(),
            version.strings["OriginalFilename"]?.fileStem()?.removeSuffix("_clr0400"),
            version.strings["InternalName"]?.fileStem()?.removeSuffix("_clr0400"),
            normalizeMemberName(memberName),
        ).filter { it.isNotEmpty() }.distinct()

    // Version strings may carry a Windows path.
    private fun String.fileStem(): String = trim().substringAfterLast('\\').lowercase(Locale.ROOT).removeSuffix(".dll")

    /**
     * Payload/F_Central_msvcp120_x64 is lowercased, loses the f_central_ prefix (listed before f_)
     * and then _x64, giving msvcp120. At most one prefix and one suffix are removed.
     */
    internal fun normalizeMemberName(memberName: String): String {
        var name = memberName.substringAfterLast('/').substringAfterLast('\\').lowercase(Locale.ROOT)
        MEMBER_PREFIXES.firstOrNull { name.startsWith(it) }?.let { name = name.removePrefix(it) }
        // vcruntime140.dll.12345 becomes vcruntime140; end > 0 leaves a name that starts with
        // .dll. unchanged.
        val end = name.indexOf(".dll.")
        if (end > 0) name = name.substring(0, end)
        val suffix = MEMBER_SUFFIXES.firstOrNull { name.endsWith(it) }
        return if (suffix != null) name.removeSuffix(suffix) else name
    }

    /** Whether a file beside a script looks like a redistributable installer. */
    internal fun looksLikeInstaller(file: File): Boolean {
        // Any .msi counts, but an exe only with a known prefix: vcredist_x86.exe passes and
        // setup.exe does not.
        val name = file.name.lowercase(Locale.ROOT)
        if (name.endsWith(".msi")) return true
        return INSTALLER_NAME_PREFIXES.any { name.startsWith(it) }
    }

    /**
     * Resolves a script token to a file under [dir], matching names case-insensitively;
     * absolute, variable or escaping paths give null.
     */
    private fun resolveScriptPath(dir: File, token: String): File? {
        // %~DP0redist\vc_redist.x64.exe becomes redist\vc_redist.x64.exe, and leading slashes are
        // dropped so the path stays relative. Any other % variable or a drive letter such as C:
        // gives null.
        val rest = token.replace(SCRIPT_DIR_VARIABLE, "").trimStart('\\', '/')
        if (rest.contains('%') || (rest.length >= 2 && rest[1] == ':')) return null
        var cursor: File = dir
        for (part in rest.replace('\\', '/').split('/')) {
            if (part.isEmpty() || part == ".") continue
            // Each segment is matched case-insensitively against the real listing, because script
            // paths ignore case while the host file system may not.
            if (part == "..") return null
            cursor = cursor.listFiles()?.firstOrNull { it.name.equals(part, ignoreCase = true) }
                ?: return null
        }
        // A token that names a directory gives null.
        return cursor.takeIf { it.isFile }
    }

    /**
     * Takes the first case-insensitive match, so the listing order decides between variants.
     */
    private fun childDir(parent: File, name: String): File? =
        parent.listFiles()?.firstOrNull { it.isDirectory && it.name.equals(name, ignoreCase = true) }

    /**
     * If the container id cannot be parsed, the container is treated as not Steam.
     */
    private fun isSteam(container: Container): Boolean =
        runCatching { ContainerUtils.extractGameSourceFromContainerId(container.id) == GameSource.STEAM }
            .getOrDefault(false)

    /**
     * An array ["MSVCP140", "setup.exe"] gives {"msvcp140.dll"}. A family missing from the JSON
     * gives an empty set, and placeCandidates then places nothing.
     */
    internal fun allowedDlls(components: JSONObject, family: String): Set<String> {
        val assets = components.optJSONArray(family) ?: return emptySet()
        return (0 until assets.length())
            .map { assets.getString(it).lowercase(Locale.ROOT) }
            .filterNot { it.endsWith(".exe") }
            .map { "$it.dll" }
            .filterNot { NEVER_PLACED.matches(it) }
            .toSet()
    }

    /**
     * Only the set of machines is compared, so msvcp140 for x64 only and vcruntime140 for x86 only
     * still counts as both.
     */
    internal fun coversBothArchitectures(placed: List<Candidate>): Boolean =
        placed.map { it.machine }.toSet().containsAll(listOf(0x8664, 0x14C))

    /**
     * On equal versions the earlier candidate is kept. Results sort x86 (0x14C) before x64
     * (0x8664), then by name.
     */
    internal fun select(candidates: List<Candidate>): List<Candidate> =
        candidates
            .groupBy { it.name to it.machine }
            .map { (_, group) -> group.reduce { best, next -> if (best.version < next.version) next else best } }
            .sortedWith(compareBy({ it.machine }, { it.name }))

    /**
     * 0x000E002884B20000 prints as 14.40.33970.0.
     */
    private fun versionString(version: Long): String = listOf(
        (version ushr 48) and 0xFFFF,
        (version ushr 32) and 0xFFFF,
        (version ushr 16) and 0xFFFF,
        version and 0xFFFF,
    ).joinToString(".")
}
