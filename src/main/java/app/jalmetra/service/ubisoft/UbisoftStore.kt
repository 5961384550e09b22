/*
 * Exposes store sign-in, library listing, install sizing, installation, removal and launch
 * preparation to the app as one singleton. signIn, library, installInfo and install run through
 * withHelper, which moves to the IO dispatcher, extracts the helper archive and refreshes the
 * account before running its block. Inside that block, session builds a store session from helper
 * config keys and the stored account, and each caller closes it with use. Manifests are cached
 * under filesDir, keyed by product id and revision; installInfo and install share that cache, and
 * install and uninstall prune it. Launch calls forward to UbisoftLaunchSupport, and install
 * progress reaches a DownloadInfo through DownloadInfoProgress.
 */
package app.jalmetra.service.ubisoft

import android.content.Context
import app.jalmetra.data.DownloadInfo
import com.caltania.container.Container
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Ubisoft store operations used by the rest of the app.
 */
object UbisoftStore {

    /**
     * Built on first use and shared by manifest downloads and every UbisoftInstaller; the timeouts
     * apply to each call.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Only checks that a stored account loads; whether its credentials are still fresh is settled
     * later in withHelper.
     */
    fun isSignedIn(context: Context): Boolean = UbisoftAuthManager.load(context) != null

    fun displayName(context: Context): String? = UbisoftAuthManager.displayName(context)

    /**
     * Makes sure the account is signed in, asking for a sign-in when needed.
     */
    suspend fun signIn(context: Context): Result<Unit> = withHelper(context) {
        // withHelper runs this block even when no account is stored, so the sign-in can happen
        // here.
        UbisoftLoginGate.ensureSignedIn(context)
    }

    fun signOut(context: Context) = UbisoftAuthManager.logout(context)

    /**
     * Games that can be installed, with a summary of the ownership written to the log.
     */
    suspend fun library(context: Context): Result<List<UbisoftStoreGame>> = withHelper(context) {
        // Any exception from the session, the ownership query or the mapping becomes a failed
        // Result, which is logged and returned.
        runCatching {
            session(context).use { store ->
                val apps = store.ownedGames()
                    .map { app ->
                        // An owned game with a build but no configuration has it asked for
                        // directly; one that cannot be read gets an empty configuration.
                        if (app.configuration.isBlank() && app.owned && app.productType == 0 &&
                            app.latestManifest.isNotBlank()
                        ) {
                            // A failed configuration fetch is swallowed per game, so one
                            // unreadable product leaves configuration empty instead of failing the
                            // whole library.
                            app.copy(
                                configuration = runCatching {
                                    store.productConfig(app.productId)
                                }.getOrNull().orEmpty(),
                            )
                        } else {
                            app
                        }
                    }
                // storeGames decides which products are installable; assetUrl is passed in to
                // build art addresses.
                val games = UbisoftLibrary.storeGames(apps) { assetUrl(context, it) }

                // Owned, non-suspended products of type 0; this list only feeds the log summary.
                val owned = apps.filter { it.owned && !it.suspended && it.productType == 0 }
                // Counts games per third-party platform: two games naming X and one naming Y give
                // {X=2, Y=1}. Configurations that do not parse, or name no platform, are dropped
                // by mapNotNull.
                val startedElsewhere = owned.mapNotNull { app ->
                    UbisoftProductConfig.parse(app.configuration)?.thirdPartyPlatform
                }.groupingBy { it }.eachCount()
                val withoutBuild = owned.count { it.latestManifest.isBlank() }
                Timber.i(
                    "Ubisoft ownership: ${apps.size} product(s), ${owned.size} owned game(s), " +
                        "$withoutBuild without a build, started by another store: $startedElsewhere, " +
                        "${games.size} installable",
                )
                games
            }
        }.onFailure { Timber.w(it, "Ubisoft library could not be read") }
    }

    /** What the store will tell about a purchase before anything is installed. */
    data class InstallInfo(
        val downloadBytes: Long,
        val installBytes: Long,
        val language: String?,
        /** Null when [UbisoftManifest.requireSupported] accepts this purchase. */
        val unsupported: String?,
    )

    /**
     * Size of a purchase, read from its manifest.
     */
    suspend fun installInfo(context: Context, game: UbisoftStoreGame): Result<InstallInfo> =
        withHelper(context) {
            /**
             * use closes the session once the sizes are computed, including when parsing throws.
             */
            runCatching {
                session(context).use { store ->
                    val manifest = UbisoftManifest.parse(manifest(context, store, game))
                    // A rejected manifest does not fail this call; its message goes into
                    // unsupported so the sizes are still returned.
                    val unsupported = runCatching { manifest.requireSupported() }.exceptionOrNull()?.message
                    val language = manifest.pickLanguage(Locale.getDefault())
                    // Which files count depends on the chosen language and on the product ids the
                    // account owns, read again from the store here.
                    val selected = manifest.selectFiles(language, UbisoftLibrary.ownedIds(store.ownedGames()))
                    val plan = UbisoftInstallPlan.build(selected)
                    InstallInfo(plan.downloadBytes, plan.installBytes, language, unsupported)
                }
            }
        }

    /**
     * Installs one purchase into [installDir], keeping the language of an earlier install.
     */
    suspend fun install(
        context: Context,
        game: UbisoftStoreGame,
        installDir: File,
        downloadInfo: DownloadInfo,
    ): Result<UbisoftInstallRecord> = withHelper(context) {
        runCatching {
            session(context).use { store ->
                downloadInfo.updateStatusMessage(context.getString(app.jalmetra.R.string.download_preparing))

                val manifest = manifest(context, store, game)
                // A language saved by an earlier install wins, so an update keeps the same files.
                // Only without a record is the language picked from the manifest for the device
                // locale.
                val language = UbisoftInstaller.readRecord(installDir)?.language
                    ?: UbisoftManifest.parse(manifest).pickLanguage(Locale.getDefault())

                // The installer reuses this session and the shared HTTP client.
                val installer = UbisoftInstaller(store, http, installDir)
                val record = installer.install(
                    game,
                    manifest,
                    language,
                    UbisoftLibrary.ownedIds(store.ownedGames()),
                    DownloadInfoProgress(context, downloadInfo),
                )

                // A superseded build is not kept around.
                manifestDir(context).listFiles().orEmpty()
                    .filter { it.name.startsWith("${game.productId}-") && it.name != manifestName(game) }
                    .forEach { it.delete() }
                record
            }
        }.onFailure {
            // Cancellation is rethrown so the coroutine actually stops instead of returning a
            // failed Result; other errors are logged and returned.
            if (it is CancellationException) throw it
            Timber.w(it, "Ubisoft install of %d stopped", game.productId)
        }
    }

    /**
     * Deletes a purchase together with its cached manifests.
     */
    fun uninstall(context: Context, installDir: File, productId: Long): Boolean {
        // The dash keeps prefixes exact: product 12 matches "12-abc.manifest" but not
        // "123-abc.manifest". Every cached revision of the product is removed.
        manifestDir(context)
            .listFiles().orEmpty()
            .filter { it.name.startsWith("$productId-") }
            .forEach { it.delete() }
        // The result reflects only the directory deletion; manifest deletions that fail are
        // ignored.
        return installDir.deleteRecursively()
    }

    /** What is installed right here, without touching the network. */
    fun installedRecord(installDir: File): UbisoftInstallRecord? = UbisoftInstaller.readRecord(installDir)

    /** Checks that the installed program can be launched standalone. */
    suspend fun checkLaunch(context: Context, installDir: File, program: String) {
        UbisoftLaunchSupport.checkStandalone(context, installDir, program)
    }

    /**
     * Unlike the store calls, this does not go through withHelper and runs on the caller's
     * dispatcher.
     */
    suspend fun prepareLaunch(
        context: Context,
        container: Container,
        installDir: File,
        program: String,
        dosRoot: String = "A:\\",
        onProgress: (Float) -> Unit = {},
    ): Result<UbisoftLaunchSupport.Profile> =
        UbisoftLaunchSupport.prepareStandalone(
            context,
            container,
            installDir,
            program,
            dosRoot,
            onProgress,
        )

    /** How the game exited, consumed once read. */
    fun takeExitOutcome(container: Container): UbisoftExitOutcome? =
        UbisoftLaunchSupport.takeExitOutcome(container)

    // -- plumbing ------------------------------------------------------------------

    private fun manifestDir(context: Context) = File(context.filesDir, "ubisoft/manifests")

    /**
     * Product 42 at revision abc gives "42-abc.manifest". A new revision gets a new name, so a
     * stale cache entry is never read for it.
     */
    private fun manifestName(game: UbisoftStoreGame) = "${game.productId}-${game.latestManifest}.manifest"

    /**
     * The manifest of a purchase, cached on disk under its revision's name. Otherwise it is
     * downloaded from the first address that answers with one that parses.
     */
    private fun manifest(context: Context, store: UbisoftStoreSession, game: UbisoftStoreGame): ByteArray {
        // A cache hit is returned without being parsed again.
        val cached = File(manifestDir(context), manifestName(game))
        if (cached.isFile) return cached.readBytes()

        var lastError: Exception? = null
        // Only the address list for the single requested path is used, and its addresses are tried
        // in order.
        for (url in store.urls(game.productId, listOf("manifests/${game.latestManifest}.manifest")).first()) {
            try {
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("manifest HTTP ${response.code}")
                    val body = response.body?.bytes() ?: throw IOException("manifest answer has no body")
                    // Parsing before writing means a body that does not parse is never cached; its
                    // exception moves the loop on to the next address.
                    UbisoftManifest.parse(body)
                    cached.parentFile?.mkdirs()
                    cached.writeBytes(body)
                    // Returning inside use closes the response before the function exits.
                    return body
                }
            } catch (e: Exception) {
                // Only the most recent failure is kept as the cause; earlier ones are discarded.
                lastError = e
            }
        }
        // Reached when every address failed, or when there were none, in which case the cause is
        // null.
        throw IOException("the manifest of ${game.productId} could not be downloaded", lastError)
    }

    /** A store session for the signed-in account, configured from the helper config. */
    private fun session(context: Context): UbisoftStoreSession {
        // need is called inside connect as well, so the connection keys are looked up, and can
        // throw, only when the session connects.
        fun need(key: String): String =
            UbisoftHelperConfig.optional(context, key)
                ?: throw UbisoftCloudException("Ubisoft store configuration is missing $key")

        // The 401 code marks the missing account.
        val account = UbisoftAuthManager.load(context)
            ?: throw UbisoftCloudException("not signed in to Ubisoft", 401)
        return UbisoftStoreSession(
            creds = account,
            ownershipService = need("ubi.demux.service.ownership"),
            downloadService = need("ubi.demux.service.download"),
            connect = {
                UbisoftDemuxClient.connect(
                    need("ubi.demux.host"),
                    need("ubi.demux.port").toInt(),
                    need("ubi.demux.client.version").toLong(),
                    need("ubi.demux.client.id"),
                    account.ticket,
                )
            },
        )
    }

    /** The configured asset address for [art], or empty when none is configured. */
    private fun assetUrl(context: Context, art: String): String =
        UbisoftHelperConfig.optional(context, "ubi.assets.url")
            ?.let { UbisoftHelperConfig.fill(it, mapOf("file" to art)) }
            .orEmpty()

    /**
     * Runs [block] on the IO dispatcher once the helper archive is in place and, when signed in,
     * the account has been refreshed where possible.
     */
    private suspend fun <T> withHelper(context: Context, block: suspend () -> Result<T>): Result<T> =
        withContext(Dispatchers.IO) {
            // A failed archive download ends the call with that failure before the block runs;
            // progress callbacks are ignored.
            runCatching { UbisoftHelperArchive.downloadAndExtract(context) {} }
                .getOrElse { return@withContext Result.failure(it) }
            // With no stored account there is nothing to refresh, so the block runs directly.
            if (!isSignedIn(context)) return@withContext block()
            // Both Ready and NeedsSignIn let the block run with the account as it is; only
            // Unavailable stops the call, carrying its reason.
            when (val f = UbisoftAuthManager.ensureFresh(context)) {
                is UbisoftAuthManager.Freshness.Ready,
                UbisoftAuthManager.Freshness.NeedsSignIn -> block()
                is UbisoftAuthManager.Freshness.Unavailable -> Result.failure(IllegalStateException(f.reason))
            }
        }

    /**
     * Feeds the installer's progress into a [DownloadInfo].
     */
    private class DownloadInfoProgress(private val context: Context, private val info: DownloadInfo) : UbisoftProgress {
        private val done = AtomicLong()
        @Volatile private var total = 0L

        /**
         * Bytes already present count as done: a total of 1000 with 250 already present publishes
         * 0.25.
         */
        override fun total(totalBytes: Long, alreadyBytes: Long) {
            total = totalBytes
            done.set(alreadyBytes)
            info.totalExpectedBytes = totalBytes
            info.initializeBytesDownloaded(alreadyBytes)
            publish(alreadyBytes)
        }

        override fun advance(written: Long) {
            info.updateBytesDownloaded(written)
            // With 250 done, writing 100 gives 350, which publishes 0.35 against a total of 1000.
            publish(done.addAndGet(written))
        }

        /**
         * The status text is null while downloading and the assembling message while assembling.
         */
        override fun phase(phase: UbisoftProgress.Phase) {
            info.updateStatusMessage(
                when (phase) {
                    UbisoftProgress.Phase.DOWNLOADING -> null
                    UbisoftProgress.Phase.ASSEMBLING ->
                        context.getString(app.jalmetra.R.string.download_assembling_files)
                },
            )
        }

        private fun publish(currentBytes: Long) {
            // No progress is published before total arrives, which avoids dividing by zero.
            // coerceIn caps the value at 1 if more bytes are written than expected.
            if (total > 0) info.setProgress((currentBytes.toDouble() / total).toFloat().coerceIn(0f, 1f))
        }
    }
}
