package app.jalmetra.service.gog

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.system.OsConstants
import app.jalmetra.utils.Net
import com.caltania.container.Container
import com.caltania.core.WineRegistryEditor
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

/**
 * Runs the GOG Galaxy companion daemon (`libcomet.so`) and registers a dummy
 * `GalaxyCommunication.exe` service in the Wine prefix, so games looking for the Galaxy service
 * find it installed.
 *
 * Only the `--username` part is passed as argv; the credentials and paths ride in the
 * environment, because argv is readable by other processes via /proc/<pid>/cmdline.
 */
object GogGalaxyService {
    private val lock = Any()

    private val usernameClient: OkHttpClient by lazy {
        // callTimeout bounds the whole call (connect, write, read), so a username fetch blocks
        // comet-start for at most 5 s.
        Net.http.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()
    }

    private var process: Process? = null
    private var generation = 0

    fun isActive(context: Context, disabled: Boolean): Boolean =
        !disabled &&
            File(context.applicationInfo.nativeLibraryDir, COMET_LIB_NAME).exists() &&
            hasUsableCredentials(context)

    /**
     * Without credentials the daemon cannot start (see [launch]), so [isActive] must not report an
     * active service a logged-out user won't get. Requires a present refresh token and user id, and
     * either the access token still being valid or being online to refresh it.
     */
    private fun hasUsableCredentials(context: Context): Boolean {
        // A missing or unparsable auth file, or no GOG_CLIENT_ID entry, counts as no credentials.
        val entry = runCatching {
            JSONObject(File(GOGAuthManager.getAuthConfigPath(context)).readText())
                .optJSONObject("GOG_CLIENT_ID")
        }.getOrNull() ?: return false
        if (entry.optString("refresh_token").isEmpty() ||
            entry.optString("user_id").isEmpty()
        ) {
            return false
        }
        // Token counts as valid until 60 s before expiry, e.g. loginTime 1000 and expires_in 3600
        // give expiresAt 4600, valid while now < 4540. A missing loginTime makes expiresAt tiny,
        // so only connectivity decides.
        val expiresAt = entry.optDouble("loginTime", 0.0) + entry.optInt("expires_in", 0)
        val tokenValid = (System.currentTimeMillis() / 1000.0) < expiresAt - 60
        return tokenValid || hasInternet(context)
    }

    private fun hasInternet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        // VALIDATED requires the network to have actually reached the internet, not just to
        // advertise it.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Installs the GOG Galaxy service into the prefix: the dummy daemon and, when it is in place,
     * the matching registry entries. Idempotent — each step no-ops once in place. Best-effort:
     * never throws.
     */
    fun preparePrefix(context: Context, container: Container) {
        runCatching {
            val wine = File(container.rootDir, ".wine")
            val dummy = File(
                wine,
                "drive_c/ProgramData/GOG.com/Galaxy/redists/GalaxyCommunication.exe",
            )
            // Short-circuits: the registry is only touched when the bundled binary is in place.
            // The log fires only when entries were written on this call.
            if (installDummy(context, dummy) && writeRegistry(File(wine, "system.reg"))) {
                Timber.tag("GogGalaxy").i("Registered GalaxyCommunication service in prefix")
            }
        }.onFailure { Timber.tag("GogGalaxy").e(it, "Failed to prepare prefix for Galaxy service") }
    }

    /** Launches the service, replacing any running instance. Safe to call when the service is inactive. */
    fun start(context: Context) {
        val gen = synchronized(lock) {
            // The old process is detached and signalled before the new generation is taken, so two
            // daemons are never tracked at once.
            stopLocked(waitForExit = false) // supersede any in-flight launch before spawning
            ++generation
        }
        // Holding the app context avoids leaking an Activity context.
        val appContext = context.applicationContext
        // Off the caller's thread: resolving the username can block up to the OkHttp callTimeout,
        // and callers must not stall on the network.
        Thread({ launch(appContext, gen) }, "comet-start").start()
    }

    /**
     * Stops the service. Signals immediately and, when [waitForExit], reaps it synchronously.
     * Bumping [generation] (inside the lock) also supersedes any [launch] still waiting to start a
     * process, so nothing spawns after stop() intends the service to be down.
     */
    fun stop(waitForExit: Boolean = true) {
        synchronized(lock) {
            ++generation
            stopLocked(waitForExit)
        }
    }

    private fun launch(context: Context, gen: Int) {
        runCatching {
            val libFile = File(context.applicationInfo.nativeLibraryDir, COMET_LIB_NAME)
            if (!libFile.exists()) {
                Timber.tag("GogGalaxy").w("%s not available, skipping Galaxy service", COMET_LIB_NAME)
                return
            }

            // runBlocking is acceptable here because launch runs on the dedicated comet-start
            // thread.
            val creds = runBlocking { GOGAuthManager.getStoredCredentials(context) }.getOrNull()
            if (creds == null || creds.accessToken.isEmpty() || creds.refreshToken.isEmpty() || creds.userId.isEmpty()) {
                Timber.tag("GogGalaxy").w("No GOG credentials, skipping Galaxy service")
                return
            }

            val dataDir = File(context.filesDir, "comet").apply { mkdirs() }
            // Private temp dir for the daemon under cacheDir.
            val tmpDir = File(context.cacheDir, "comet-tmp").apply { mkdirs() }

            // Resolved off the process lock: this may hit the network (cached afterwards).
            val username = resolveUsername(dataDir, creds.userId, creds.accessToken)
            val cmd = buildCommand(libFile, creds.accessToken, creds.refreshToken, creds.userId, username, dataDir, tmpDir)
            // Make sure the XDG dirs exist before the daemon starts.
            cmd.env["XDG_DATA_HOME"]?.let { File(it).mkdirs() }
            cmd.env["XDG_CONFIG_HOME"]?.let { File(it).mkdirs() }

            synchronized(lock) {
                // Checked under the same lock that stop() and start() bump it in, so a launch
                // outrun by either never spawns a process.
                if (gen != generation) return // stopped, or superseded by a newer start
                // Nothing consumes the service's output; funneling both streams to a file keeps the
                // pipe buffer from filling and blocking the daemon if it is verbose.
                val pb = ProcessBuilder(cmd.args)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.to(File(context.cacheDir, "comet.log")))
                // Added on top of the inherited environment, so HOME and TMPDIR override the app's
                // own values.
                pb.environment().putAll(cmd.env)
                // Spawned while still holding the lock, so a concurrent stop() either sees this
                // process or has already bumped generation.
                process = pb.start()
            }
            Timber.tag("GogGalaxy").i("Started Galaxy service (comet)")
        }.onFailure { Timber.tag("GogGalaxy").e(it, "Failed to start Galaxy service") }
    }

    /** Signals the process (SIGTERM) and reaps it, synchronously or on a helper thread. Caller holds [lock]. */
    private fun stopLocked(waitForExit: Boolean) {
        val p = process ?: return
        // Cleared before signalling so a second stop finds nothing and never signals or reaps the
        // same process twice.
        this.process = null
        runCatching {
            // If the pid can't be read, no SIGTERM is sent and reap() falls through to
            // destroyForcibly after the grace period.
            pidOf(p)?.let { pid -> android.os.Process.sendSignal(pid, OsConstants.SIGTERM) }
        }.onFailure { Timber.tag("GogGalaxy").w(it, "Failed to signal Galaxy service") }
        if (waitForExit) {
            reap(p)
        } else {
            // Reaping can take about 4 s, so start() does it on a helper thread rather than
            // holding the lock that long.
            Thread({ reap(p) }, "comet-stop").start()
        }
    }

    /** The daemon's argv (the binary and `--username`) and its environment. */
    internal data class CometCommand(val args: List<String>, val env: Map<String, String>)

    internal fun buildCommand(
        binary: File,
        accessToken: String,
        refreshToken: String,
        userId: String,
        username: String,
        homeDir: File,
        tmpDir: File,
    ): CometCommand {
        val args = listOf(binary.absolutePath, "--username", username)
        // Credentials live in the environment, not argv: argv is visible to other processes via
        // /proc/<pid>/cmdline.
        val env = mapOf(
            "COMET_ACCESS_TOKEN" to accessToken,
            "COMET_REFRESH_TOKEN" to refreshToken,
            "COMET_USER_ID" to userId,
            "HOME" to homeDir.absolutePath,
            "XDG_DATA_HOME" to File(homeDir, ".local/share").absolutePath,
            "XDG_CONFIG_HOME" to File(homeDir, ".config").absolutePath,
            "TMPDIR" to tmpDir.absolutePath,
            "COMET_LOG" to "info",
        )
        return CometCommand(args, env)
    }

    /**
     * Writes the GalaxyCommunication service entries and the Galaxy client path into [systemReg]
     * unless they are already present. Returns whether anything was written.
     */
    internal fun writeRegistry(systemReg: File): Boolean {
        if (!systemReg.isFile) {
            Timber.tag("GogGalaxy").w("No system.reg at %s, skipping Galaxy service registration", systemReg.absolutePath)
            return false
        }
        return WineRegistryEditor(systemReg).use { reg ->
            if (isRegistered(reg)) return@use false // already fully configured
            // Keys are created on demand, since a fresh prefix has none of them.
            reg.setCreateKeyIfNotExist(true)
            reg.setExpandStringValue(SERVICE_KEY, "ImagePath", "C:\\ProgramData\\GOG.com\\Galaxy\\redists\\GalaxyCommunication.exe")
            reg.setStringValue(SERVICE_KEY, "ObjectName", "LocalSystem")
            reg.setDwordValue(SERVICE_KEY, "Start", 3)
            reg.setDwordValue(SERVICE_KEY, "ErrorControl", 1)
            reg.setDwordValue(SERVICE_KEY, "Type", 16)
            reg.setDwordValue(SERVICE_KEY, "PreshutdownTimeout", 180000)
            // Galaxy client install path.
            reg.setStringValue("Software\\Wow6432Node\\GOG.com\\GalaxyClient\\paths", "client", "C:\\Program Files\\GOG Galaxy")
            true
        }
    }

    /** True when the required service values are present with the expected content. */
    private fun isRegistered(reg: WineRegistryEditor): Boolean =
        reg.getExpandStringValue(SERVICE_KEY, "ImagePath") == "C:\\ProgramData\\GOG.com\\Galaxy\\redists\\GalaxyCommunication.exe" &&
            reg.getStringValue(SERVICE_KEY, "ObjectName") == "LocalSystem" &&
            listOf("Start" to 3, "ErrorControl" to 1, "Type" to 16, "PreshutdownTimeout" to 180000)
                .all { (name, expected) -> dword(reg, name) == expected } &&
            reg.getStringValue("Software\\Wow6432Node\\GOG.com\\GalaxyClient\\paths", "client") ==
            "C:\\Program Files\\GOG Galaxy"

    private fun dword(reg: WineRegistryEditor, name: String): Int? =
        runCatching { reg.getDwordValue(SERVICE_KEY, name) }.getOrNull()

    /**
     * Installs the bundled Galaxy service binary at [dummy], unless a real (larger) one is already
     * there. Skips the write when the file is already byte-identical, and writes via temp + rename
     * so a crash can't leave a torn exe. Returns whether the bundled binary is in place, so
     * [preparePrefix] registers the service only when it is.
     */
    private fun installDummy(context: Context, dummy: File): Boolean {
        // Returning false here also skips registration, leaving a real Galaxy install's own setup
        // untouched.
        if (dummy.isFile && dummy.length() > REAL_REDIST_MIN_BYTES) {
            Timber.tag("GogGalaxy").i("Real GalaxyCommunication.exe present in prefix, leaving it alone")
            return false
        }
        val source = context.assets.open("gog/GalaxyCommunication.exe").use { it.readBytes() }
        // The length comparison comes first, so the file is read only when sizes already match.
        if (dummy.isFile && dummy.length() == source.size.toLong() && source.contentEquals(dummy.readBytes())) {
            return true // already byte-identical, skip the rewrite
        }
        val parent = dummy.parentFile ?: return false
        parent.mkdirs()
        // The temp file sits next to the target so the rename stays within one directory and
        // filesystem.
        val tmp = File(parent, dummy.name + ".tmp")
        tmp.writeBytes(source)
        if (!tmp.renameTo(dummy)) {
            tmp.delete()
            Timber.tag("GogGalaxy").w("Failed to install GalaxyCommunication.exe into prefix")
            return false
        }
        return true
    }

    /**
     * Returns the GOG display name for [userId], or a generic placeholder. A fetched name is cached
     * in `gog_user.json` under [dataDir] together with [userId], so the cache is used only for the
     * same user. Otherwise fetches it from the GOG API; a failed fetch is logged and not cached, so
     * it is retried next time, and a cache write failure only costs a re-fetch.
     */
    private fun resolveUsername(dataDir: File, userId: String, accessToken: String): String {
        val cacheFile = File(dataDir, "gog_user.json")

        // The cache is used only for the same user id and a non-blank name. A cache from another
        // account, or one that is unreadable or malformed, falls through to a fetch.
        runCatching { JSONObject(cacheFile.readText()) }.getOrNull()
            ?.takeIf { it.optString("user_id") == userId }?.optString("username")
            ?.takeIf { it.isNotBlank() }?.let { return it }

        // Only the exception class name is logged, not its message.
        runCatching { fetchUsername(userId, accessToken) }
            .onFailure { Timber.tag("GogGalaxy").w("GOG username lookup failed: %s", it.javaClass.simpleName) }
            .getOrNull()?.takeIf { it.isNotBlank() }?.let { username ->
                runCatching {
                    // A failed cache write is ignored. The fetched name is still returned.
                    cacheFile.writeText(JSONObject().put("user_id", userId).put("username", username).toString())
                }
                return username
            }

        // The placeholder is never cached, so the lookup is retried on the next launch.
        return "GOG User"
    }

    private fun fetchUsername(userId: String, accessToken: String): String? {
        val request = Request.Builder()
            .url("https://users.gog.com/users/$userId")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        usernameClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body?.string() ?: return null
            return JSONObject(body).optString("username").takeIf { it.isNotBlank() }
        }
    }

    /**
     * Waits for the daemon to exit after SIGTERM, force-killing it if it doesn't within the grace
     * period.
     */
    private fun reap(process: Process) {
        runCatching {
            // Worst case is SHUTDOWN_GRACE_SECONDS (3 s) plus 1 s after the forced kill, about 4 s
            // blocked.
            if (!process.waitFor(SHUTDOWN_GRACE_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                process.waitFor(1L, TimeUnit.SECONDS)
            }
        }.onFailure { Timber.tag("GogGalaxy").w(it, "Failed to stop Galaxy service") }
    }

    /**
     * The daemon's native pid, read from the platform Process implementation's private `pid`
     * field; null if it can't be read.
     */
    private fun pidOf(process: Process): Int? =
        runCatching {
            // Reflection on a private field. Any failure (missing field, access denied) yields
            // null rather than throwing.
            process.javaClass.getDeclaredField("pid").apply { isAccessible = true }.getInt(process)
        }.getOrNull()

}

private const val COMET_LIB_NAME = "libcomet.so"
private const val SHUTDOWN_GRACE_SECONDS = 3L

// A GalaxyCommunication.exe larger than this is taken to be the real one and is not overwritten.
private const val REAL_REDIST_MIN_BYTES = 1024 * 1024L

// Registry key holding the GalaxyCommunication service values.
private const val SERVICE_KEY = "System\\CurrentControlSet\\Services\\GalaxyCommunication"
