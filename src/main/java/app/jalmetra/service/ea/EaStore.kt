/*
 * Connects the app's generic store interface to EA's GraphQL service and local helper components.
 * Library fetching pages through owned products, keeps only base full games, joins them with
 * catalog data in batches and attaches art fetched a few requests at a time. Installs resolve a
 * build and download URL, plan the archive against the install directory and check launchability
 * from the installer data before the bulk download. They then fetch the remaining entries while
 * reporting progress. Launching first ensures the helper archive and sign-in, may pull cloud
 * saves, then starts an LSX session and returns a stub command; afterExit stops launch support and
 * syncs saves again.
 */
package app.jalmetra.service.ea

import android.content.Context

import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GameSource
import app.jalmetra.data.StoreGame
import app.jalmetra.enums.SaveLocation
import app.jalmetra.service.store.StoreAdapter
import app.jalmetra.service.store.StoreGames
import app.jalmetra.service.store.StoreLaunch
import app.jalmetra.service.store.StoreLaunchPrep
import app.jalmetra.utils.ContainerUtils

import com.caltania.container.Container

import java.io.File
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Store adapter for the EA library: ownership, art, downloads, launch and cloud saves.
 */
object EaStore : StoreAdapter {

    /**
     * Its name is written into each StoreGame's source field and is used to pick this store's
     * cached games out of StoreGames.
     */
    override val source = GameSource.EA
    override val displayName = "EA"

    /**
     * Both delegate to EaAuthManager; nothing is cached in this object.
     */
    override fun isSignedIn(context: Context) = EaAuthManager.isLoggedIn(context)
    override fun accountName(context: Context) = EaAuthManager.displayName(context)

    /**
     * runCatching turns any failure from the helper download or the sign-in check into a failed
     * Result instead of throwing to the caller.
     */
    override suspend fun signIn(context: Context) = runCatching {
        // The login window hosts the helper, so it has to be on disk first.
        EaHelperArchive.download(context) {}
        // getOrThrow rethrows a sign-in failure so that the surrounding runCatching reports it as
        // this call's failure.
        EaLoginGate.ensureSignedIn(context).getOrThrow()
    }

    override fun signOut(context: Context) = EaAuthManager.logout(context)

    /**
     * Owned base games that EA lists as downloadable full games, with their art.
     */
    override suspend fun fetchLibrary(context: Context): List<StoreGame> = withContext(Dispatchers.IO) {
        // One token is read up front and reused for the ownership query, every catalog batch and
        // every art request.
        val token = EaAuthManager.accessToken(context)
        val byOffer = ownedBaseGames(token)
        val offers = HashMap<String, JSONObject>()
        // Offer ids are sent in groups of LEGACY_OFFER_BATCH; for example, 450 owned offers make
        // three requests of 200, 200 and 50. A batch whose response lacks legacyOffers is skipped,
        // and its offers are left out of the result.
        byOffer.keys.toList().chunked(LEGACY_OFFER_BATCH).forEach { batch ->
            val data = EaGraphQl.post(
                token,
                operation = "getLegacyCatalogDefs",
                query = "query getLegacyCatalogDefs(\$offerIds: [String!]!) { " +
                    "legacyOffers(offerIds: \$offerIds) { offerId: id contentId displayName " +
                    "displayType executePathOverride installationDirectory isDownloadable " +
                    "releaseDate } }",
                variables = JSONObject().put("offerIds", JSONArray(batch)),
            ).optJSONArray("legacyOffers") ?: return@forEach
            for (i in 0 until data.length()) {
                // Entries are keyed by their own offerId field, so the lookup below works whatever
                // order EA returns the offers in.
                data.optJSONObject(i)?.let { offers[it.text("offerId")] = it }
            }
        }
        // Keyed by productId, which toStoreGame sets to the offer id, so it lines up with the keys
        // of byOffer.
        val cached = StoreGames.all.value.filter { it.source == source.name }.associateBy { it.productId }
        // Shared by all the async art requests below, so at most IMAGE_FETCH_CONCURRENCY run at
        // once.
        val fetch = Semaphore(IMAGE_FETCH_CONCURRENCY)
        coroutineScope {
            // Offers with no catalog data, that are not FullGame, or that are not downloadable
            // yield null and start no coroutine. awaitAll keeps the order of byOffer, which
            // follows the name-sorted ownership pages.
            byOffer.mapNotNull { (offerId, product) ->
                val offer = offers[offerId] ?: return@mapNotNull null
                if (offer.text("displayType") != "FullGame" || !offer.optBoolean("isDownloadable")) return@mapNotNull null
                async {
                    val slug = product.text("gameSlug")
                    // Reuse stored art when there is a cover; otherwise fetch it, a few requests at a time.
                    val art = cached[offerId]?.takeIf { it.coverUrl.isNotEmpty() }
                        ?.let { Triple(it.iconUrl, it.coverUrl, it.heroUrl) }
                        ?: fetch.withPermit { images(token, slug) }
                    toStoreGame(offerId, product, offer, art)
                }
            }.awaitAll()
        }
    }

    /**
     * Owned base games keyed by offer id. DLC (a set `baseItem.baseGameSlug`),
     * other game types and trials are skipped.
     */
    internal fun ownedBaseGames(token: String): LinkedHashMap<String, JSONObject> {
        // Keyed by game slug and holding the offer id and product; mutableMapOf keeps insertion
        // order, which carries into the returned map.
        val byGame = mutableMapOf<String, Pair<String, JSONObject>>()
        // Paging cursor: the first page is requested with "0", and each later page with the next
        // value of the page before it.
        var next = "0"
        // At most MAX_PAGES requests of OWNED_PAGE_SIZE items each, so up to 20,000 owned products
        // are read.
        repeat(MAX_PAGES) {
            val response = EaGraphQl.post(
                token,
                operation = "getPreloadedOwnedGames",
                query = "query getPreloadedOwnedGames(\$next: String, \$limit: Int, " +
                    "\$type: [GameProductType!]!, \$storefronts: [UserGameProductStorefront!], " +
                    "\$platforms: [GamePlatform!]!) { me { ownedGameProducts(storefronts: " +
                    "\$storefronts, paging: {limit: \$limit, next: \$next}, productFound: true, " +
                    "orderBy: {field: NAME, direction: ASC}, type: \$type, " +
                    "downloadableOnly: false, platforms: \$platforms) { next totalCount items { " +
                    "originOfferId status product { id name downloadable gameSlug baseItem(" +
                    "availabilities: [VISIBLE]) { title id baseGameSlug gameType } " +
                    "gameProductUser(storefronts: \$storefronts) { gameProductUserTrial { " +
                    "trialTimeRemainingSeconds } status } } } } } }",
                variables = JSONObject()
                    .put("next", next)
                    .put("limit", OWNED_PAGE_SIZE)
                    .put("type", JSONArray(listOf("DIGITAL_FULL_GAME")))
                    .put("storefronts", JSONArray(listOf("EA")))
                    .put("platforms", JSONArray(listOf("PC"))),
            )
            // A response without me.ownedGameProducts aborts the whole fetch rather than returning
            // a partial library.
            val page = response.optJSONObject("me")?.optJSONObject("ownedGameProducts")
                ?: throw IllegalStateException("EA getPreloadedOwnedGames: no ownedGameProducts")
            val items = page.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                // Items lacking an originOfferId, a product or a visible baseItem are skipped
                // before the type checks.
                val offerId = item.text("originOfferId")
                if (offerId.isEmpty()) continue
                val product = item.optJSONObject("product") ?: continue
                val baseItem = product.optJSONObject("baseItem") ?: continue
                // A trial object of any kind, even one with zero seconds left, marks the product
                // as a trial and excludes it.
                val trial = product.optJSONObject("gameProductUser")?.optJSONObject("gameProductUserTrial")
                if (baseItem.text("gameType") != "BASE_GAME") continue
                if (baseItem.text("baseGameSlug").isNotEmpty()) continue // This is DLC
                if (trial != null) continue
                // Keyed by slug, so a game held under several offer ids appears once;
                // the first offer seen wins.
                byGame.putIfAbsent(product.text("gameSlug").ifEmpty { offerId }, offerId to product)
            }
            val cursor = page.text("next")
            // The loop ends when a page is empty, has no next cursor, or repeats the cursor just
            // sent, so the same page is never requested in an endless loop. The slug map is then
            // re-keyed by offer id.
            if (items.length() == 0 || cursor.isEmpty() || cursor == next) return LinkedHashMap(byGame.values.toMap())
            next = cursor
        }
        // Reached only after MAX_PAGES pages that each had a new cursor; whatever was gathered so
        // far is returned without error.
        return LinkedHashMap(byGame.values.toMap())
    }

    /**
     * Returns "" both for a missing key and for an explicit JSON null, where optString alone could
     * yield the text "null".
     */
    internal fun JSONObject.text(key: String): String =
        if (isNull(key)) "" else optString(key)

    /**
     * Icon, cover and hero art paths for a game slug; missing ones fall back to the
     * landscape art.
     */
    internal fun images(token: String, slug: String): Triple<String, String, String> {
        // With no slug no query is sent, and the empty triple leaves the game without art.
        if (slug.isEmpty()) return Triple("", "", "")
        // A failed request is logged with a shortened message and treated like a missing game, so
        // one bad slug does not fail the library fetch.
        val game = runCatching {
            EaGraphQl.post(
                token,
                operation = "GameImages",
                query = "query GameImages(\$gameSlug: String!, \$locale: Locale!) { " +
                    "game(slug: \$gameSlug, locale: \$locale) { " +
                    "keyArt { aspect9x16Image { path } aspect16x9Image { path } " +
                    "aspect1x1Image { path } largestImage { path } } " +
                    "packArt { aspect2x1Image { path } aspect9x16Image { path } } } }",
                variables = JSONObject().put("gameSlug", slug).put("locale", LOCALE),
            ).optJSONObject("game")
        }.onFailure { Timber.w("EA images for $slug: ${it.message?.take(160)}") }
            .getOrNull() ?: return Triple("", "", "")
        val keyArt = game.optJSONObject("keyArt")
        val packArt = game.optJSONObject("packArt")
        fun path(art: JSONObject?, key: String) =
            art?.optJSONObject(key)?.text("path") ?: ""

        // Landscape art prefers 16:9 key art, then the largest key art, then 2:1 pack art, and it
        // is the last fallback for the other two. For example, with only largestImage present, all
        // three paths equal that image.
        val landscape = path(keyArt, "aspect16x9Image")
            .ifEmpty { path(keyArt, "largestImage") }
            .ifEmpty { path(packArt, "aspect2x1Image") }
        // Portrait art prefers the 9:16 pack art over the 9:16 key art.
        val portrait = path(packArt, "aspect9x16Image")
            .ifEmpty { path(keyArt, "aspect9x16Image") }
            .ifEmpty { landscape }
        // The triple is ordered icon, cover, hero, matching how fetchLibrary and toStoreGame read
        // first, second and third. The icon falls back from 1:1 key art to 2:1 pack art, then to
        // landscape.
        return Triple(
            path(keyArt, "aspect1x1Image").ifEmpty { path(packArt, "aspect2x1Image") }.ifEmpty { landscape },
            portrait,
            landscape,
        )
    }

    /**
     * Builds the stored game record. The title prefers the base item's title, then the catalog
     * displayName, then the product name. Metadata is a JSON string that meta() parses back for
     * contentId and executePathOverride at install and launch time.
     */
    internal fun toStoreGame(
        offerId: String,
        product: JSONObject,
        offer: JSONObject,
        images: Triple<String, String, String>,
    ) = StoreGame(
        source = source.name,
        productId = offerId,
        // EA titles can contain newlines; they are removed.
        title = product.optJSONObject("baseItem")?.text("title")
            ?.replace("\n", "")?.takeIf { it.isNotEmpty() }
            ?: offer.text("displayName").ifEmpty { product.text("name") },
        iconUrl = images.first,
        coverUrl = images.second,
        heroUrl = images.third,
        releaseDate = offer.text("releaseDate"),
        metadata = JSONObject()
            .put("contentId", offer.text("contentId"))
            .put("slug", product.text("gameSlug"))
            .put("executePathOverride", offer.text("executePathOverride"))
            .put("installationDirectory", offer.text("installationDirectory"))
            .toString(),
    )

    /**
     * Malformed or empty metadata yields an empty object, so text() lookups on it return "".
     */
    private fun meta(game: StoreGame) =
        runCatching { JSONObject(game.metadata) }.getOrDefault(JSONObject())

    /**
     * The LIVE build of an offer, else the first build listed; null if EA lists none.
     */
    internal fun liveBuild(token: String, offerId: String): Build? {
        val builds = EaGraphQl.post(
            token,
            operation = "availableBuilds",
            query = "query availableBuilds(\$offerId: String!) { availableBuilds(offerId: \$offerId) " +
                "{ buildId downloadType gameVersion buildLiveDate } }",
            variables = JSONObject().put("offerId", offerId),
        ).optJSONArray("availableBuilds") ?: return null
        val all = (0 until builds.length()).mapNotNull { builds.optJSONObject(it) }
        // The match on LIVE ignores case; if no build is marked LIVE, the first listed build is
        // used.
        val build = all.firstOrNull { it.text("downloadType").equals("LIVE", ignoreCase = true) }
            ?: all.firstOrNull()
            ?: return null
        return Build(buildId = build.text("buildId"), gameVersion = build.text("gameVersion"))
    }

    /**
     * Download URL of a build of an offer; throws if EA returns none.
     */
    internal fun downloadUrl(token: String, offerId: String, buildId: String): String {
        val url = EaGraphQl.post(
            token,
            operation = "downloadUrl",
            query = "query downloadUrl(\$offerId: String!, \$buildId: String) { downloadUrl(offerId: " +
                "\$offerId, buildId: \$buildId) { url syncUrl } }",
            variables = JSONObject().put("offerId", offerId).put("buildId", buildId),
        ).optJSONObject("downloadUrl")?.text("url")
        // Covers both a missing downloadUrl object and an empty url field.
        if (!url.isNullOrEmpty()) return url
        throw IllegalStateException("EA did not return a download URL for $offerId")
    }

    /** (download size, installed size) of the live build's files, or null if there is no build. */
    override suspend fun downloadSizes(context: Context, game: StoreGame): Pair<Long, Long>? =
        withContext(Dispatchers.IO) {
            val token = EaAuthManager.accessToken(context)
            // With no build the sizes are unknown and reported as null, not zero.
            val build = liveBuild(token, game.productId) ?: return@withContext null
            val url = downloadUrl(token, game.productId, build.buildId)
            val dir = StoreGames.installDir(context, game)
            val plan = EaZipInstaller.plan(url, dir)
            // Runs the same launchability check as install, so a refused game throws here, and the
            // installer data entry may be fetched into dir as a side effect.
            requireLaunchable(context, game, plan, url, dir)
            val files = plan.entries.filter { !it.isDirectory }
            // Directory entries are excluded. The first value sums compressed sizes (bytes to
            // download) and the second sums uncompressed sizes (bytes on disk).
            files.sumOf { it.compressedSize } to files.sumOf { it.uncompressedSize }
        }

    /** Version of the live build, or null if there is none. */
    override suspend fun latestVersion(context: Context, game: StoreGame): String? =
        withContext(Dispatchers.IO) {
            val token = EaAuthManager.accessToken(context)
            liveBuild(token, game.productId)?.version
        }

    override suspend fun install(context: Context, game: StoreGame, dir: File, info: DownloadInfo): String =
        withContext(Dispatchers.IO) {
            // The helper is needed to launch the game, so fetch it along with the install.
            EaHelperArchive.download(context) {}
            val token = EaAuthManager.accessToken(context)
            // Unlike downloadSizes, a missing build is an error here.
            val build = liveBuild(token, game.productId)
                ?: throw IllegalStateException("EA has no build of ${game.title} to download")

            val initialUrl = downloadUrl(token, game.productId, build.buildId)
            // The plan's pending entries and pendingBytes are what the install still fetches;
            // everything else counts as already done.
            val plan = EaZipInstaller.plan(initialUrl, dir)
            // Refuse an unlaunchable game before the bulk of it is downloaded.
            requireLaunchable(context, game, plan, initialUrl, dir)
            val files = plan.entries.filter { !it.isDirectory }
            val total = files.sumOf { it.compressedSize }
            // Progress starts from what is already done: with 10,000 MB of compressed files and
            // 4,000 MB pending, the counter starts at 6,000 MB.
            val downloaded = AtomicLong(total - plan.pendingBytes)
            info.totalExpectedBytes = total
            info.initializeBytesDownloaded(downloaded.get())
            info.updateStatusMessage(null)
            info.emitProgressChange()
            Timber.i("EA install ${game.title}: build ${build.version}, ${plan.pending.size}/${plan.entries.size} entries " +
                    "to fetch, ${plan.partialBytes} bytes already on disk")

            EaZipInstaller.install(
                plan = plan,
                installDir = dir,
                url = initialUrl,
                refreshUrl = { downloadUrl(EaAuthManager.accessToken(context), game.productId, build.buildId) },
                onBytes = { delta ->
                    val total = downloaded.addAndGet(delta)
                    if (delta > 0) {
                        info.updateBytesDownloaded(delta)
                    } else {
                        info.initializeBytesDownloaded(total);
                    }
                    info.emitProgressChange();
                },
            )

            // Returned as the installed version, the same value latestVersion reports.
            build.version
        }

    /**
     * Makes sure `__Installer/installerdata.xml` is on disk, fetching only that entry
     * when it is missing, and throws if the installer data marks the game as
     * unlaunchable.
     */
    internal suspend fun requireLaunchable(
        context: Context,
        game: StoreGame,
        plan: EaZipInstaller.Plan,
        initialUrl: String,
        dir: File,
    ) {
        // Archive names are compared after turning backslashes into slashes and ignoring case, so
        // "__INSTALLER\installerdata.xml" also matches.
        val xml = "__Installer/installerdata.xml"
        val exists = plan.entries.firstOrNull { it.name.replace('\\', '/').equals(xml, ignoreCase = true) }
        // The single entry is fetched only when the archive has it and it cannot yet be read from
        // dir. A plan with just that entry pending downloads nothing else.
        if (exists != null && EaInstallerData.read(dir) == null) {
            dir.mkdirs()
            EaZipInstaller.install(
                EaZipInstaller.Plan(plan.entries, listOf(exists)),
                dir,
                initialUrl,
                refreshUrl = {
                    downloadUrl(
                        EaAuthManager.accessToken(context),
                        game.productId,
                        liveBuild(EaAuthManager.accessToken(context), game.productId)?.buildId ?: "",
                    )
                },
                onBytes = {},
            )
        }
        // A non-null message from installRefusal becomes an UnsupportedOperationException. The
        // installer data, which may be null, is passed in together with the catalog override.
        EaInstallerData.installRefusal(
            EaInstallerData.read(dir),
            executePathOverride = meta(game).text("executePathOverride"),
        )?.let { throw UnsupportedOperationException(it) }
    }

    /**
     * Relative executable path for a finished install: the one named by the
     * installer metadata, else the catalog's executePathOverride.
     */
    override fun executable(game: StoreGame, installDir: File): String? {
        // Installer data wins over the catalog override. An empty override counts as none, so null
        // is returned when neither exists.
        val installer = EaInstallerData.read(installDir)
        return (installer?.executable ?: meta(game).text("executePathOverride").ifEmpty { null })
            ?.let(EaInstallerData::relativePath)
    }

    /** Cloud-save key: the game's app id, negated. */
    private fun cloudKey(game: StoreGame) = -(game.appId.toLong()).toInt()

    /**
     * The helper archive and sign-in are checked before any save work, and either failure returns
     * Failed with its message instead of throwing. Containers set to local saves only skip cloud
     * sync entirely.
     */
    override suspend fun prepareLaunch(context: Context, container: Container, game: StoreGame, location: SaveLocation): StoreLaunchPrep {
        runCatching { EaHelperArchive.download(context) {} }.getOrElse { return StoreLaunchPrep.Failed(it.message.orEmpty()) }
        EaLoginGate.ensureSignedIn(context).getOrElse {
            return StoreLaunchPrep.Failed(it.message.orEmpty())
        }
        if (container.isLocalSavesOnly) return StoreLaunchPrep.Ready
        val key = cloudKey(game)
        // Each SaveLocation maps to the matching EaCloudPreference passed to the pre-launch sync.
        val preference = when (location) {
            SaveLocation.Local -> EaCloudPreference.LOCAL
            SaveLocation.Remote -> EaCloudPreference.REMOTE
            SaveLocation.None -> EaCloudPreference.NONE
        }
        val result = EaCloudSavesManager.syncBeforeLaunch(
            key, container, preference,
            context, File(game.installPath), meta(game).text("contentId"),
        )
        Timber.i("EA cloud save pull for ${game.title}: $result")
        // Only a conflict stops the launch, and it returns both timestamps to the caller; every
        // other result counts as ready.
        if (result is EaCloudSavesManager.PullResult.Conflict) {
            return StoreLaunchPrep.SaveConflict(result.localMillis, result.remoteMillis)
        }
        return StoreLaunchPrep.Ready
    }

    /**
     * Runs in this order: helper install, prefix setup, session start, then it returns the stub
     * command.
     */
    @Throws(SocketException::class, UnknownHostException::class)
    override fun launchCommand(context: Context, container: Container, game: StoreGame, gameDirWindows: String): StoreLaunch {
        // EaHelperArchive.install is called with the container's drive_c on every launch, not only
        // the first.
        val drive = File(container.rootDir, ".wine/drive_c").also { EaHelperArchive.install(context, it) }
        EaLaunchSupport.setupPrefix(container)
        // An executable path set on the container overrides the detected one; with neither, exe is
        // empty.
        val exe = container.executablePath.ifEmpty { executable(game, File(game.installPath)).orEmpty() }
        // Paths are converted to Windows form. A trailing backslash is dropped from the game dir,
        // and "bin/game.exe" becomes "bin\game.exe" with any leading backslash removed.
        val session = EaLaunchSession(
            context = context.applicationContext,
            drive = drive,
            gameDir = File(game.installPath),
            gameDirWindows = gameDirWindows.trimEnd('\\'),
            exeRelativeWindows = exe.replace('/', '\\').trimStart('\\'),
            cmdline = "",
            personaId = 0,
            locale = container.language,
            storeTag = "EA",
            productId = game.productId,
            contentId = meta(game).text("contentId"),
        )
        Timber.i("EA store launch ${game.title}: exe=${session.exeRelativeWindows} content=${session.contentId} " +
            "locale=${session.locale}")
        // Started before the command is returned, so the server is already running when the caller
        // runs the stub.
        EaLsxServer.start(session)
        // The game is started through the EA stub with a link2ea launch URI.
        return StoreLaunch("winhandler.exe \"C:\\Program Files (x86)\\Steam\\eastub.exe\" link2ea://launchgame/${game.productId}")
    }

    /**
     * Command that runs the installer's touchup program before the game, or null
     * when the install has no installer data or touchup path.
     */
    override fun firstRunCommand(
        container: Container,
        game: StoreGame,
        gameDir: File,
        gameDirWindows: String,
    ): String? {
        // Missing installer data or an empty touchup path means there is no first-run step.
        val info = EaInstallerData.read(gameDir) ?: return null
        val touchup = info.touchupPath?.takeIf { it.isNotEmpty() } ?: return null
        // Only the part before the first dot is kept, so a value like "en_US.UTF-8" becomes
        // "en_US".
        val locale = ContainerUtils.mapLanguageToLocale(container.language).substringBefore('.')
        val dirWindows = gameDirWindows.trimEnd('\\')
        val arguments = EaInstallerData.touchupArguments(info.touchupParameters.orEmpty(), locale, dirWindows)

        // The program path is quoted and joined to the game dir with a backslash; trimEnd drops
        // the trailing space when there are no arguments.
        return "\"${dirWindows}\\${EaInstallerData.relativePath(touchup)}\" $arguments".trimEnd()
    }

    /**
     * Stops the launch support and, unless saves are local only, syncs cloud saves
     * after the game exits.
     */
    override suspend fun afterExit(context: Context, container: Container, game: StoreGame) {
        // Launch support is stopped even when cloud sync is skipped.
        EaLaunchSupport.stop()
        if (container.isLocalSavesOnly) return
        val key = cloudKey(game)
        EaCloudSavesManager.syncAfterExit(key, container, context)
    }

    /** [version] is the build id, or the game version when the build id is empty. */
    internal data class Build(val buildId: String, private val gameVersion: String) {
        /**
         * For example, Build("", "1.2.3").version is "1.2.3"; any non-empty build id wins.
         */
        val version: String get() = buildId.ifEmpty { gameVersion }
    }

    /**
     * Offer ids per getLegacyCatalogDefs request.
     */
    private const val LEGACY_OFFER_BATCH = 200
    /**
     * Items requested per ownership page.
     */
    private const val OWNED_PAGE_SIZE = 1000
    /**
     * Cap on ownership pages per library fetch.
     */
    private const val MAX_PAGES = 20
    /**
     * Maximum number of GameImages requests running at once.
     */
    private const val IMAGE_FETCH_CONCURRENCY = 6
    /**
     * Locale sent with GameImages requests.
     */
    private const val LOCALE = "en"
}
