package app.jalmetra.service.ubisoft

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.service.SteamService
import app.jalmetra.service.rockstar.RockstarLaunchSupport
import app.jalmetra.utils.ContainerUtils
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import com.caltania.core.WineRegistryEditor
import `in`.dragonbra.javasteam.steam.handlers.steamfriends.SteamFriends
import java.io.File
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import timber.log.Timber

object UbisoftLaunchSupport {
    private const val SESSION_DIR = "ProgramData/JalmeTra/ubihost"
    private const val SESSION_FILE = "session.json"
    private const val STATUS_FILE = "ubihost-status.json"
    private const val PRODUCTS_FILE = "ubisoft/products.properties"
    private const val BUNDLE_DIR = ".jalmetra-ubisoft"

    /**
     * Loader DLLs whose presence marks a Ubisoft Connect title. One being
     * present is enough to call it a Ubisoft title.
     */
    private val loaders = setOf(
        "upc_r1_loader.dll",
        "upc_r1_loader64.dll",
        "uplay_r1_loader.dll",
        "uplay_r1_loader64.dll",
        "upc_r2_loader.dll",
        "upc_r2_loader64.dll",
        "ubiorbitapi_r2_loader.dll",
    )

    /**
     * rejectRetried is guarded by synchronizing on itself, while detected is a concurrent set.
     */
    private val rejectRetried = mutableSetOf<Int>()
    private val detected = ConcurrentHashMap.newKeySet<String>()

    /**
     * Whether the install holds a Ubisoft Connect title the stub can place a
     * session for.
     */
    fun isUbisoftTitle(installDir: File): Boolean {
        // Only positive results are cached. A folder without loaders is scanned again on every
        // call.
        if (installDir.path in detected) return true
        if (!installDir.isDirectory) return false
        return scanForLoader(installDir).also { if (it) detected.add(installDir.path) }
    }

    private fun scanForLoader(installDir: File): Boolean {
        // Loaders are looked for at the root and one folder down, skipping the
        // bundled helper folder.
        val dirs = listOf(installDir) + (installDir.listFiles()?.filter { it.isDirectory && it.name != BUNDLE_DIR }.orEmpty())
        // Names are matched case-insensitively. Only the root and its direct subfolders are
        // searched.
        val found = dirs.any { dir ->
            dir.listFiles().orEmpty().any { it.name.lowercase() in loaders && it.isFile }
        }
        // Rockstar titles ship the same loaders but are handled elsewhere.
        return found && !RockstarLaunchSupport.isRockstarTitle(installDir)
    }

    /** Whether this launch should go through the stub. */
    fun servesLaunch(container: Container, installDir: File): Boolean =
        (container.isLaunchHeadlessSteam || container.isLaunchBionicSteam) && isUbisoftTitle(installDir)

    /**
     * Reads and removes the status file the stub left behind, and maps it to
     * what the launcher should do, or `null` when there is nothing to act on.
     */
    fun takeExitOutcome(context: Context, appId: String, steamAppId: Int): UbisoftExitOutcome? {
        val container = ContainerUtils.getContainer(context, appId)
        // This is the same test as servesLaunch, so a launch that bypassed the stub never consumes
        // a status file.
        if (!(container.isLaunchHeadlessSteam || container.isLaunchBionicSteam) ||
            !isUbisoftTitle(File(SteamService.getAppDirPath(steamAppId)))
        ) {
            return null
        }
        val file = statusFile(driveC(container))
        if (!file.isFile) return null
        val json = runCatching { JSONObject(file.readText()) }.getOrNull()
        // The file is deleted before the parse result is checked, so an unreadable status is
        // dropped rather than read again on every exit.
        file.delete()
        if (json == null) return null
        json.optLong("productId").takeIf { it > 0L }?.let { rememberProductId(context, steamAppId, it) }
        val outcome = mapStatus(json)
        Timber.i(
            "Ubisoft: stub finished with %s (%d) -> %s",
            json.optString("status"),
            json.optInt("exitCode"),
            outcome?.javaClass?.simpleName ?: "nothing to do",
        )
        if (outcome == null) {
            // A run that ended with nothing to act on clears the retry mark, so a later rejection
            // may again be retried once.
            synchronized(rejectRetried) { rejectRetried.remove(steamAppId) }
        }
        return outcome
    }

    /** How a store install starts: the stub, and its arguments naming the game's own program. */
    data class Profile(val executable: String, val arguments: String)

    /** The game's own start: its program, working folder and arguments from its configuration and manifest. */
    private fun gameStart(installDir: File, program: String): UbisoftGameStart {
        val config = UbisoftInstaller.readConfig(installDir) ?: throw UbisoftUnsupportedException("the install has no product configuration")
        val manifest = UbisoftInstaller.readManifest(installDir) ?: throw UbisoftUnsupportedException("the install has no manifest")
        val language = UbisoftInstaller.readRecord(installDir)?.language
        return UbisoftGameStart.resolve(config, manifest.registry, language, program)
            ?: throw UbisoftUnsupportedException("the product configuration names no program to start")
    }

    /** Throws when the store install in [installDir] can't be started on its own. */
    fun checkStandalone(context: Context, installDir: File, program: String) {
        if (UbisoftInstaller.readRecord(installDir) == null) throw UbisoftUnsupportedException("the game is not installed")
        gameStart(installDir, program)
    }

    /**
     * Readies the container for a store install: the runtime and the launcher keys, the stub in
     * the install folder with the session it signs in with. The stub then starts the game's
     * program, which [dosRoot] (the install folder's drive) locates.
     */
    suspend fun prepareStandalone(
        context: Context,
        container: Container,
        installDir: File,
        program: String,
        dosRoot: String,
        onProgress: (Float) -> Unit,
    ): Result<Profile> = runCatching {
        val start = gameStart(installDir, program)
        val driveC = driveC(container)
        UbisoftRuntime.installInto(UbisoftRuntime.ensureCached(context, onProgress), driveC)
        UbisoftHelperDeployment.prepare(context.filesDir, installDir)
        val record = UbisoftInstaller.readRecord(installDir)
        writeRegistry(container, installDir, record?.productId)
        statusFile(driveC).delete()
        writeSession(context, driveC, 0)
        val root = dosRoot.trimEnd('\\') + "\\"
        fun windows(path: String) = if (path.length >= 2 && path[1] == ':') path else root + path.replace('/', '\\').trimStart('\\')
        Profile(
            executable = root + ".jalmetra-ubisoft\\ubihost.exe",
            arguments = UbisoftHelperDeployment.stubArguments(windows(start.executable), start.arguments, start.workingDirectory?.let(::windows)),
        )
    }

    /** Reads and removes the status the stub left in [container], as [takeExitOutcome] does for a Steam launch. */
    fun takeExitOutcome(container: Container): UbisoftExitOutcome? {
        val file = statusFile(driveC(container))
        if (!file.isFile) return null
        val json = runCatching { JSONObject(file.readText()) }.getOrNull()
        file.delete()
        return json?.let(::mapStatus)
    }

    /** Whether a rejected sign-in for [appId] may still be retried once. */
    fun shouldRetrySignIn(appId: Int): Boolean = synchronized(rejectRetried) {
        rejectRetried.add(appId)
    }

    private fun sessionDir(driveC: File) = File(driveC, SESSION_DIR)

    private fun statusFile(driveC: File) = File(sessionDir(driveC), STATUS_FILE)

    private fun driveC(container: Container) =
        File(container.rootDir, ".wine/drive_c")

    /**
     * Lays the runtime and the stub into the container's prefix and writes the
     * file the stub signs in with.
     */
    suspend fun prepare(context: Context, container: Container, appId: Int, game: File, onDownloadProgress: (Float) -> Unit) {
        val runtime = UbisoftRuntime.ensureCached(context, onDownloadProgress)
        val driveC = driveC(container)
        val target = UbisoftRuntime.installInto(runtime, driveC)

        val archive = UbisoftHelperArchive
        // overwrite = true refreshes the stub and its config on every prepare.
        archive.stub(context.filesDir).copyTo(File(target, "upc.exe"), overwrite = true)
        archive.configFile(context.filesDir).copyTo(File(target, "ubihost.properties"), overwrite = true)

        // The helper deployment runs only for bionic launches.
        if (container.isLaunchBionicSteam) {
            UbisoftHelperDeployment.prepare(context.filesDir, game)
        }

        // On a first launch the product id is usually unknown, so only the launcher keys are
        // written. The per-game key follows once the stub has reported an id.
        writeRegistry(container, game, productId(context, appId))

        // A status left from an earlier run is removed first, so the next exit check reads only
        // this run's result.
        statusFile(driveC).delete()
        writeSession(context, driveC, appId)
    }

    /**
     * Writes the Ubisoft launcher's install keys into the container's
     * registry, including the game's install folder once its product id is
     * known.
     */
    fun writeRegistry(container: Container, installDir: File, productId: Long?) {
        val registry = File(container.rootDir, ".wine/system.reg")
        val installPath = "C:/Program Files (x86)/Steam/steamapps/common/${installDir.name}/"
        try {
            WineRegistryEditor(registry).use { editor ->
                editor.setCreateKeyIfNotExist(true)
                val roots = listOf(
                    "Software\\Wow6432Node\\Ubisoft\\Launcher",
                    "Software\\Ubisoft\\Launcher",
                )
                for (root in roots) {
                    // The keys are written under both the 32-bit and the native registry view.
                    editor.setStringValue(root, "InstallDir", "C:\\Program Files (x86)\\Ubisoft\\Ubisoft Game Launcher\\")
                    if (productId != null) {
                        editor.setStringValue("$root\\Installs\\$productId", "InstallDir", installPath)
                    }
                }
            }
            Timber.i("Ubisoft: launcher keys written (product %s)", productId?.toString() ?: "not known yet")
        } catch (e: Exception) {
            Timber.e(e, "Ubisoft: failed to write registry keys")
        }
    }

    private suspend fun writeSession(context: Context, driveC: File, appId: Int) {
        // Without stored credentials prepare fails here, after the runtime and stub have already
        // been copied.
        val creds = UbisoftAuthManager.load(context)
            ?: throw IllegalStateException("No Ubisoft session to hand to the launcher")
        val steamId = PrefManager.steamUserSteamId64.toString()
        // The app ticket and persona are optional. On failure they become null and are left out of
        // the session.
        val encryptedTicket = runCatching {
            SteamService.getInstance()?.getEncryptedAppTicketBase64(appId)
        }.onFailure { Timber.w(it, "Ubisoft: no encrypted app ticket for %d", appId) }.getOrNull()
        // JavaSteam's friends handler keeps no persona name here; the signed-in account's name stands in.
        val personaName = runCatching {
            SteamService.getInstance()?.steamClient
                ?.getHandler(SteamFriends::class.java)
                ?.let { PrefManager.steamUsername.takeIf { it.isNotEmpty() } }
        }.getOrNull()
        val json = sessionJson(
            creds, steamId, appId, personaName, encryptedTicket,
            Locale.getDefault().toLanguageTag(),
        )
        val file = File(sessionDir(driveC), SESSION_FILE)
        writePrivate(file, json.toString())
        Timber.i("Ubisoft: session file written (%s)", if (encryptedTicket != null) "with app ticket" else "no app ticket")
    }

    /**
     * Builds the session file the stub signs in with. The expiry is written in
     * seconds since the epoch.
     */
    internal fun sessionJson(creds: UbisoftCredentials, steamId: String, appId: Int, personaName: String?, encryptedAppTicket: String?, locale: String?): JSONObject =
        JSONObject()
            .put("ticket", creds.ticket)
            .put("sessionId", creds.sessionId)
            .put("expiresAt", creds.expiresAt / 1000)
            .put("userId", creds.userId)
            .put("profileId", creds.profileId)
            .put("nameOnPlatform", creds.nameOnPlatform)
            .put("email", creds.email)
            .put("country", creds.country)
            .put("steamId", steamId)
            .put("steamAppId", appId)
            .apply { if (!personaName.isNullOrEmpty()) put("steamPersona", personaName) }
            .apply { if (!locale.isNullOrEmpty()) put("language", locale) }
            .apply { if (!encryptedAppTicket.isNullOrEmpty()) put("encryptedAppTicket", encryptedAppTicket) }

    /**
     * Maps the stub's status file to what the launcher should do, and `null`
     * when there is nothing to act on.
     */
    internal fun mapStatus(json: JSONObject): UbisoftExitOutcome? {
        // A missing status reads as "", so only the exit code decides.
        val status = json.optString("status").lowercase()
        // A missing exit code counts as 0, which leads to null unless the status matched above.
        val exitCode = json.optInt("exitCode", 0)
        return when {
            status == "exited" -> null
            status == "banned" -> UbisoftExitOutcome.Failed(exitCode)
            status == "no_session" || status == "session_expired" -> UbisoftExitOutcome.SessionExpired
            // Named statuses are checked first. For example, {"status":"banned","exitCode":3}
            // gives Failed(3), while {"status":"crashed","exitCode":3} gives SessionRejected.
            exitCode == 3 -> UbisoftExitOutcome.SessionRejected
            // Codes 2 to 10 other than 3 are failures. Codes 0, 1, negative values and codes above
            // 10 give null.
            exitCode in 2..10 -> UbisoftExitOutcome.Failed(exitCode)
            else -> null
        }
    }

    private fun productsFile(context: Context) = File(context.filesDir, PRODUCTS_FILE)

    /** The Ubisoft product id recorded for this game, if any. */
    fun productId(context: Context, appId: Int): Long? = runCatching {
        val file = productsFile(context)
        // This return leaves productId with null. A missing file means no product id has been
        // recorded.
        if (!file.isFile) return null
        val props = Properties().apply { file.inputStream().use(::load) }
        props.getProperty(appId.toString())?.toLongOrNull()
    }.getOrNull()

    /** Records the product id the stub reported for this game. */
    internal fun rememberProductId(context: Context, appId: Int, productId: Long) {
        runCatching {
            val file = productsFile(context)
            val props = Properties().apply {
                if (file.isFile) file.inputStream().use(::load)
            }
            // An unchanged entry skips the rewrite, and this return leaves rememberProductId.
            if (props.getProperty(appId.toString()) == productId.toString()) return
            props.setProperty(appId.toString(), productId.toString())
            file.parentFile?.mkdirs()
            file.outputStream().use { props.store(it, null) }
        }.onFailure { Timber.w(it, "Ubisoft: could not record the product id") }
    }

    /** Removes the session and status files from every container's prefix. */
    fun clearPlacedSessions(context: Context) {
        // If the container list can't be read, nothing is removed.
        val containers = runCatching { ContainerManager(context).containers }.getOrNull() ?: return
        for (container in containers) {
            val dir = sessionDir(driveC(container))
            for (name in listOf(SESSION_FILE, STATUS_FILE)) {
                val file = File(dir, name)
                // The message is logged only when a file existed and was actually deleted.
                if (file.exists() && file.delete()) Timber.i("Ubisoft: removed %s from a prefix", name)
            }
        }
    }

    private fun writePrivate(file: File, content: String) {
        val parent = checkNotNull(file.parentFile)
        check(parent.isDirectory || parent.mkdirs()) { "Cannot create the Ubisoft session folder" }
        // The content goes to a temp file first and is then renamed, so the target never holds a
        // partial write.
        val temp = File(parent, "${file.name}.tmp")
        temp.writeText(content)
        // Owner-only: the file carries the session ticket.
        temp.setReadable(false, false)
        temp.setReadable(true, true)
        temp.setWritable(false, false)
        temp.setWritable(true, true)
        // If the rename fails, the existing target is deleted and the rename is tried once more. A
        // second failure throws.
        if (!temp.renameTo(file)) {
            file.delete()
            check(temp.renameTo(file)) { "Cannot write the Ubisoft session file" }
        }
    }
}
