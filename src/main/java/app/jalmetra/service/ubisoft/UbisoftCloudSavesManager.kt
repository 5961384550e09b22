/*
 * Keeps a game's save folder inside a container in step with a Ubisoft cloud record. Before
 * launch, a pull reads the cloud entity, plans per-slot downloads, uploads or a conflict, applies
 * downloads through a rollback journal and records the synced pairing in state.json. After exit, a
 * push uploads the slots that changed since that pairing. Both entry points run on the IO
 * dispatcher under a per-game mutex, so a pull and a push of one game never overlap. A Synced pull
 * leaves an in-memory Session that the exit push requires and consumes, and a journal left by a
 * crash is rolled back before the next pull or push touches any file.
 */
package app.jalmetra.service.ubisoft

import android.content.Context
import android.os.Build
import android.os.SystemClock
import app.jalmetra.PrefManager
import com.caltania.container.Container
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.TreeMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Runs a Ubisoft Connect game's cloud saves around its session: cloud saves
 * are pulled before the game starts, and local changes are uploaded when the
 * game exits.
 */
object UbisoftCloudSavesManager {

    /** Per game, the mutex that orders pulls and pushes. */
    private val mutexes = ConcurrentHashMap<Int, Mutex>()

    /**
     * The ConcurrentMap form of getOrPut goes through putIfAbsent, so concurrent first callers for
     * one game end up sharing the same Mutex, which then lives for the rest of the process.
     */
    internal fun mutexFor(steamAppId: Int): Mutex =
        mutexes.getOrPut(steamAppId) { Mutex() }

    /**
     * Evaluated on every access. pullCore copies it into a local once so one pull sees a single
     * value, while pushCore reads it again at its own start.
     */
    internal val uploadsEnabled: Boolean
        get() = uploadsOverride ?: PrefManager.ubisoftCloudSaveUploads

    @Volatile
    internal var uploadsOffLogged = false

    /** Replaces the upload preference when set. */
    @Volatile
    private var uploadsOverride: Boolean? = null

    /**
     * Everything a sync needs to locate one account's saves and bookkeeping for one product; built
     * only by target().
     */
    internal class Target(
        val saveDir: File,
        val stateDir: File,
        val userId: String,
        val uplayId: Long,
        val steamAppId: Int,
    )

    /** A successful pull of a game: the account, its product and the pull's generation. */
    internal class Session(val userId: String, val uplayId: Long, val generation: Long)

    /** The preference last requested per game, with when and for which account. */
    internal class Remembered(
        val preference: UbisoftCloudPreference,
        val at: Long,
        val userId: String,
    )

    /**
     * Filled by pull only when the result is Synced, and emptied by syncAfterExit or
     * forgetSession; an exit with no entry here uploads nothing.
     */
    internal val sessions = ConcurrentHashMap<Int, Session>()

    /** The preference last seen per game, valid while the account matches. */
    internal val remembered = ConcurrentHashMap<Int, Remembered>()

    internal val pulls = ConcurrentHashMap<Int, Long>()

    /** Opens the transport for a session. */
    internal val transportFactory: (Context, UbisoftCredentials) -> UbisoftCloudTransport =
        { context, creds -> UbisoftCloudApi.open(context, creds) }

    /**
     * With both maps cleared, the next exit push is a no-op and the next pull with NONE gets no
     * remembered choice.
     */
    fun forgetSession(steamAppId: Int) {
        sessions.remove(steamAppId)
        remembered.remove(steamAppId)
    }

    /**
     * The save folder is per user id and uplay id under the Wine prefix, but the state folder is
     * one per container; loadState rejects a state.json written for another user or product, so
     * switching product starts without a pairing.
     */
    internal fun target(container: Container, userId: String, uplayId: Long, steamAppId: Int): Target =
        Target(
            saveDir = File(container.rootDir, ".wine/drive_c/users/xuser/Saved Games/Ubisoft/$userId/$uplayId"),
            stateDir = File(container.rootDir, ".ubisoft_cloud"),
            userId = userId,
            uplayId = uplayId,
            steamAppId = steamAppId,
        )

    // ------------------------------------------------------------------
    // Public entry points
    // ------------------------------------------------------------------

    /**
     * Pulls the newest cloud saves before the game starts, or leaves them for
     * the caller to resolve.
     *
     * A [PullResult.Conflict] leaves every file untouched: the caller should
     * ask the user and re-call this with their decision.
     */
    suspend fun syncBeforeLaunch(
        context: Context,
        container: Container,
        steamAppId: Int,
        preference: UbisoftCloudPreference,
        uplayId: Long? = null,
    ): PullResult = withContext(Dispatchers.IO) {
        // The lock is held for the whole pull, including the launch-time upload inside pullCore,
        // so an exit push waiting on it sees the Session this pull records.
        mutexFor(steamAppId).withLock {
            try {
                // The elapsed-realtime clock reading is what a successful pull stores as the
                // Session's generation.
                val result = pull(context, container, steamAppId, preference, now(), uplayId)
                Timber.tag("UbisoftCloud").i(
                    "Cloud save pull for $steamAppId: $result, uploads=$uploadsEnabled, " +
                        "preference=$preference",
                )
                result
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really cancels; every other throwable,
                // including a SyncAbort from a size or hash check, becomes a Failed result instead
                // of escaping.
                throw e
            } catch (e: Throwable) {
                Timber.tag("UbisoftCloud").w("Cloud save pull failed for $steamAppId: ${describe(e)}")
                // Only the class name is kept as the reason, for example "SyncAbort" for an
                // aborted download.
                PullResult.Failed(e.javaClass.simpleName)
            }
        }
    }

    /**
     * Pushes the local changes after the game exits. No-op without a
     * successful pull of this game.
     */
    suspend fun syncAfterExit(
        context: Context,
        container: Container,
        steamAppId: Int,
    ) {
        withContext(Dispatchers.IO) {
            mutexFor(steamAppId).withLock<Unit> {
                // The session is taken out before any work, so each successful pull allows at most
                // one push attempt, even when that push fails; the remembered preference goes with
                // it.
                val session = sessions.remove(steamAppId) ?: return@withLock
                remembered.remove(steamAppId)
                try {
                    // Missing credentials end the push silently; credentials() has already logged
                    // why.
                    val credentials = credentials(context, steamAppId, "push") ?: return@withLock
                    // Credentials of an account other than the one that pulled stop the push, so
                    // saves pulled for one user are never uploaded under another.
                    if (credentials.userId != session.userId) return@withLock
                    // use closes the transport once pushCore returns or throws.
                    transportFactory(context, credentials).use { transport ->
                        pushCore(
                            transport,
                            target(container, session.userId, session.uplayId, steamAppId),
                            env(context, steamAppId),
                        )
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // Push failures are only logged; the caller always gets Unit.
                    Timber.tag("UbisoftCloud").w("Cloud save push failed for $steamAppId: ${describe(e)}")
                }
            }
        }
    }

    /**
     * A preference the caller did not set falls back to the one remembered for
     * the same account within the last ten minutes.
     */
    internal fun effectivePreference(
        requested: UbisoftCloudPreference,
        remembered: Remembered?,
        userId: String,
        now: Long,
    ): UbisoftCloudPreference {
        // An explicit choice wins. NONE falls back to the remembered choice only for the same user
        // and an age of 0 to 599,999 ms: remembered at 1,000,000 and now 1,300,000 gives a gap of
        // 300,000, so it applies; at 1,700,000 the gap is 700,000 and NONE is returned.
        if (requested != UbisoftCloudPreference.NONE) return requested
        return remembered
            ?.takeIf { it.userId == userId && now - it.at in 0L until 600_000L }
            ?.preference
            ?: UbisoftCloudPreference.NONE
    }

    // ------------------------------------------------------------------
    // Pull
    // ------------------------------------------------------------------

    internal suspend fun pull(
        context: Context,
        container: Container,
        steamAppId: Int,
        preference: UbisoftCloudPreference,
        generation: Long,
        uplayId: Long?,
    ): PullResult {
        // No configuration or no usable session is reported as NoCloudSaves, not Failed.
        val credentials = credentials(context, steamAppId, "pull") ?: return PullResult.NoCloudSaves
        if (preference != UbisoftCloudPreference.NONE) {
            // The explicit choice is stored before any network call, so after a Conflict or a
            // failure, a retry with NONE within ten minutes for the same account still applies it.
            remembered[steamAppId] = Remembered(preference, now(), credentials.userId)
        }
        // For an explicit preference this returns it unchanged; for NONE it reads the entry,
        // possibly stored by an earlier call.
        val effectivePreference = effectivePreference(
            preference, remembered[steamAppId], credentials.userId, now(),
        )
        return transportFactory(context, credentials).use { transport ->
            val product = uplayId ?: resolveUplayId(context, transport, steamAppId)
                ?: run {
                    Timber.tag("UbisoftCloud").i(
                        "Cloud save pull skipped for $steamAppId: " +
                            "the account lists no Ubisoft product for this game",
                    )
                    // Returning from the use block still closes the transport.
                    return@use PullResult.NoCloudSaves
                }
            val target = target(container, credentials.userId, product, steamAppId)
            val outcome = pullCore(transport, target, env(context, steamAppId), effectivePreference)
            // Only Synced records a session, so after a Conflict or NoCloudSaves the exit push
            // does nothing.
            if (outcome == PullResult.Synced) {
                sessions[steamAppId] = Session(credentials.userId, product, generation)
                // The decision was consumed by a successful sync.
                remembered.remove(steamAppId)
            }
            outcome
        }
    }

    /**
     * The credentials a sync may use, or null when there are none. An expired
     * token or one without a user id is refreshed first.
     */
    internal suspend fun credentials(context: Context, steamAppId: Int, action: String): UbisoftCredentials? {
        // Without cloud settings in the helper configuration, no stored sign-in is even loaded.
        if (!UbisoftCloudApi.isConfigured(context)) {
            Timber.tag("UbisoftCloud").i(
                "Cloud save $action skipped for $steamAppId: helper configuration has no cloud save settings",
            )
            return null
        }
        val stored = UbisoftAuthManager.load(context)
        if (stored == null) {
            Timber.tag("UbisoftCloud").i("Cloud save $action skipped for $steamAppId: not signed in to Ubisoft")
            return null
        }
        // Stored credentials are used as-is while expiresAt, in wall-clock milliseconds, is still
        // ahead and a user id is present; otherwise a refresh is tried, and only a Ready outcome
        // with a non-blank user id is accepted.
        if (stored.expiresAt > System.currentTimeMillis() && stored.userId.isNotBlank()) {
            return stored
        }
        val fresh = (UbisoftAuthManager.ensureFresh(context) as? UbisoftAuthManager.Freshness.Ready)?.credentials
        if (fresh != null && fresh.userId.isNotBlank()) {
            return fresh
        }
        Timber.tag("UbisoftCloud").i("Cloud save $action skipped for $steamAppId: no usable Ubisoft session")
        return null
    }

    /**
     * A product id already stored for this game needs no network call; otherwise the account's
     * product list is searched by Steam app id and a hit is stored for next time. Null when the
     * account lists no match.
     */
    private fun resolveUplayId(
        context: Context,
        transport: UbisoftCloudTransport,
        steamAppId: Int,
    ): Long? {
        UbisoftLaunchSupport.productId(context, steamAppId)?.let { return it.toLong() }
        val product = transport.ownedProducts().firstOrNull { it.steamAppId == steamAppId } ?: return null
        UbisoftLaunchSupport.rememberProductId(context, steamAppId, product.uplayId)
        return product.uplayId
    }

    internal suspend fun pullCore(
        transport: UbisoftCloudTransport,
        target: Target,
        env: Env,
        preference: UbisoftCloudPreference,
    ): PullResult {
        // Read once, so the nextSynced bookkeeping below and the upload at the end agree even if
        // the preference changes during the pull.
        val uploads = uploadsEnabled
        // A half-finished earlier apply is undone before local files are scanned; if that undo
        // fails, the pull stops here and touches nothing else.
        if (!recoverJournal(target)) return PullResult.Failed("journal_rollback")
        // Staging files left by an interrupted apply or stamp are removed before the scan.
        clearParts(target.saveDir)
        // A null entity means the product has no cloud record yet; slotsByNumber then yields no
        // slots and the planner is told the record is absent.
        val entity = transport.entity(target.uplayId)
        val remote = slotsByNumber(entity)
        val local = scanLocal(target.saveDir)
        // Null on first sync, after an account or product switch, or for an unreadable file; the
        // planner then sees no synced pairing at all.
        val state = loadState(target)
        val synced = state?.slots.orEmpty()
        val remoteSlots = remote.mapValues { (_, slot) -> UbisoftRemoteSlot(slot.hash, slot.size) }
        // A `.delete` marker for a slot whose save file exists again is ignored, because slots
        // still present locally are subtracted from the deleted set.
        val plan = UbisoftCloudSyncPlanner.planPull(
            local.mapValues { it.value.slot },
            remoteSlots,
            synced,
            preference,
            deletedSlots(target.saveDir) - local.keys,
            entity != null,
        )
        // A conflict returns before any download, backup, state write or upload, so files and
        // state.json stay exactly as they were.
        if (plan.conflict) {
            Timber.tag("UbisoftCloud").i(
                "Cloud save conflict for ${target.steamAppId}: " +
                    "${plan.conflicts.size} slot(s), state=${state != null}",
            )
            // localMillis is the newest modification time among conflicting slots that have a
            // local file, or 0 when none does; remoteMillis may be null when the cloud dates are
            // unreadable.
            return PullResult.Conflict(
                localMillis = plan.conflicts.mapNotNull { local[it]?.modified }.maxOrNull() ?: 0L,
                remoteMillis = conflictRemoteMillis(entity, plan.conflicts),
            )
        }

        // Insertion order keeps the planner's download order for applyPull.
        val downloaded = LinkedHashMap<Int, ByteArray>()
        if (plan.download.isNotEmpty()) {
            // All planned files are fetched in one call; a filename missing from the returned map
            // means the cloud has no stored file for that slot.
            val delivered = transport.download(
                target.uplayId,
                plan.download.map { remote.getValue(it).filename },
            )
            plan.download.forEach { slotId ->
                val slot = remote.getValue(slotId)
                val bytes = delivered[slot.filename]
                if (bytes == null) {
                    // A skipped slot is not in downloaded, so the bookkeeping below keeps its
                    // previous pairing.
                    Timber.tag("UbisoftCloud").w("Cloud save slot $slotId has no stored file; left as is")
                    return@forEach
                }
                // A size or hash mismatch stops the pull before any file is written.
                if (bytes.size.toLong() != slot.size) {
                    throw SyncAbort(
                        "downloaded slot $slotId is ${bytes.size} bytes, the record says ${slot.size}",
                    )
                }
                // When the file carries no stamped hash, only the size check applies. A record
                // size of 4096 bytes against 4000 received throws before this point, and
                // syncBeforeLaunch turns it into Failed.
                val inner = UbisoftSaveFile.stampedHash(bytes)
                if (inner != null && !inner.equals(slot.hash, ignoreCase = true)) {
                    throw SyncAbort("downloaded slot $slotId carries a different hash than the record")
                }
                downloaded[slotId] = bytes
            }
        }

        // Without any verified download there is no backup and no apply.
        if (downloaded.isNotEmpty()) {
            // Local saves about to be overwritten are backed up first.
            if (downloaded.keys.any { it in local }) {
                // The backup takes every local save, not just the ones being replaced, and runs
                // only when a download will overwrite an existing slot. A failed backup throws
                // SyncAbort before applyPull.
                env.backup(target.saveDir, local.values.map { it.file })
            }
            // A failure while moving files rolls back and rethrows, so the state below is not
            // written.
            applyPull(target, downloaded)
            // Freshly applied saves are in sync with the cloud.
            if (uploads) downloaded.keys.forEach { marker(target.saveDir, it).delete() }
        }

        // The new pairing is rebuilt from the cloud slots; the branch order matters, because a
        // fresh download overrides every other case.
        val nextSynced = LinkedHashMap<Int, UbisoftSyncedSlot>()
        for ((slotId, slot) in remote) {
            val bytes = downloaded[slotId]
            val localFile = local[slotId]
            when {
                // Just downloaded: the remote bytes, exactly.
                bytes != null -> nextSynced[slotId] = UbisoftSyncedSlot(
                    contentKey = UbisoftSaveFile.contentKey(bytes),
                    remoteHash = slot.hash,
                    size = bytes.size.toLong(),
                )
                // Newer local file kept in place while uploads are off.
                !uploads && localFile != null && slotId in plan.forcedLocal ->
                    nextSynced[slotId] = UbisoftSyncedSlot(
                        contentKey = localFile.slot.contentKey,
                        remoteHash = slot.hash,
                        size = localFile.slot.size,
                    )
                // Local file and remote already agree.
                localFile != null && slotId !in plan.download && slotId !in plan.upload &&
                    UbisoftCloudSyncPlanner.decide(localFile.slot, remoteSlots[slotId], synced[slotId]) ==
                    UbisoftCloudAction.NONE ->
                    nextSynced[slotId] = UbisoftSyncedSlot(
                        contentKey = localFile.slot.contentKey,
                        remoteHash = slot.hash,
                        size = localFile.slot.size,
                    )
                // Otherwise the previous pairing stays.
                else -> synced[slotId]?.let { nextSynced[slotId] = it }
            }
        }
        // Previously synced slots that left the cloud keep their record; a
        // slot that is kept on purpose takes the identity of its local file.
        for ((slotId, slot) in synced) {
            // Slots still in the cloud were settled by the loop above.
            if (slotId in remote) continue
            val localFile = local[slotId]
            // Kept slots get the local file's content key and size but keep their old remote hash;
            // with no local file, the old record stays whole.
            val kept = slotId in plan.keptRemoved || (!uploads && slotId in plan.forcedLocal)
            nextSynced[slotId] = if (kept && localFile != null) {
                slot.copy(
                    contentKey = localFile.slot.contentKey,
                    size = localFile.slot.size,
                )
            } else {
                slot
            }
        }
        // The entity's revision is stored even when nothing was downloaded; a later push refuses
        // to write unless the cloud still has this revision.
        saveState(
            target,
            State(
                userId = target.userId,
                uplayId = target.uplayId,
                revision = entity?.revision,
                slots = nextSynced,
            ),
        )
        Timber.tag("UbisoftCloud").i(
            "Cloud save pull for ${target.steamAppId}: ${downloaded.size} downloaded, " +
                "${plan.upload.size} ${if (uploads) "to upload" else "kept local"}, " +
                "${remote.size} in cloud, ${local.size} local",
        )
        val upload = plan.upload
        // Slots the planner wants uploaded go up right away when uploads are on. A failure is only
        // logged and the pull still returns Synced, so the exit push can retry them.
        if (uploads && upload.isNotEmpty()) {
            try {
                pushCore(transport, target, env, upload)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Timber.tag("UbisoftCloud").w(
                    "Cloud save upload at launch failed for ${target.steamAppId}: ${describe(e)}",
                )
            }
        }
        // Reached also when nothing changed at all.
        return PullResult.Synced
    }

    // ------------------------------------------------------------------
    // Push
    // ------------------------------------------------------------------

    internal fun pushCore(
        transport: UbisoftCloudTransport,
        target: Target,
        env: Env,
        changedSlots: Set<Int>? = null,
    ): Boolean {
        // Returns false when something blocked the upload, and true when nothing was needed or all
        // bytes went up.
        if (!uploadsEnabled) return false
        // A journal that cannot be rolled back stops the push before any scan.
        if (!recoverJournal(target)) return false
        val local = scanLocal(target.saveDir)
        // An empty or missing save folder counts as done, not as a deletion to push.
        if (local.isEmpty()) {
            Timber.tag("UbisoftCloud").i("Cloud save push for ${target.steamAppId}: no save files, nothing to upload")
            return true
        }
        val synced = loadState(target)
        // Without a sync state the base of the local files is unknown; the
        // next launch settles the slots first.
        if (synced == null) {
            Timber.tag("UbisoftCloud").w(
                "Cloud save push skipped for ${target.steamAppId}: " +
                    "no sync state from this launch",
            )
            return false
        }
        // The pull passes its planned slots; the exit push asks the planner for slots that differ
        // from the stored pairing.
        val plannedSlots = changedSlots ?: UbisoftCloudSyncPlanner.planPush(
            local.mapValues { it.value.slot },
            synced.slots,
        )
        // A file too short for a header is never uploaded.
        val changed = plannedSlots.filter { slotId ->
            val file = local[slotId] ?: return@filter false
            // Slots without a local file are dropped as well.
            UbisoftSaveFile.canStamp(file.bytes).also { stampable ->
                if (!stampable) {
                    Timber.tag("UbisoftCloud").w("Save slot $slotId is too short to upload")
                }
            }
        }
        if (changed.isEmpty()) {
            Timber.tag("UbisoftCloud").i("Cloud save push for ${target.steamAppId}: no changes")
            return true
        }
        // An entity that changed since the last sync is not overwritten.
        val entity = transport.entity(target.uplayId)
        // Null equals null, so a product with no cloud record and no stored revision passes. A
        // stored revision of 7 against 8 in the cloud blocks the push.
        if (entity?.revision != synced.revision) {
            Timber.tag("UbisoftCloud").w(
                "Cloud save push skipped for ${target.steamAppId}: " +
                    "the cloud record changed since the last sync; it is settled at the next launch",
            )
            return false
        }
        val remote = slotsByNumber(entity)
        // Slots chosen by the pull were planned against this same entity and skip the check; exit
        // pushes check each slot with pushAllowed.
        val uploadable = changed.filter { slotId ->
            if (changedSlots != null) return@filter true
            val ok = pushAllowed(remote[slotId], synced.slots[slotId], local.getValue(slotId).slot)
            if (!ok) Timber.tag("UbisoftCloud").w("Save slot $slotId changed in the cloud, kept for the next launch")
            ok
        }
        // Every changed slot was blocked, so this reports false and nothing is written.
        if (uploadable.isEmpty()) return false
        // The product is matched by uplay id first, then by Steam app id; its productId may be
        // null and is passed to the upload as is.
        val products = transport.ownedProducts()
        val product = products.firstOrNull { it.uplayId == target.uplayId }
            ?: products.firstOrNull { it.steamAppId == target.steamAppId }
        val productId = product?.productId
        // Cloud copies about to be replaced are kept under the state folder.
        val copied = uploadable.filter { it in remote }
        // Cloud copies about to be replaced are fetched and kept. A file the cloud does not
        // deliver is skipped, but a failure to store a copy throws before the entity is written.
        if (copied.isNotEmpty()) {
            val delivered = transport.download(target.uplayId, copied.map { remote.getValue(it).filename })
            copied.forEach { slotId ->
                val slot = remote.getValue(slotId)
                delivered[slot.filename]?.let { bytes -> keepRemoteBackup(target, slotId, slot.hash, bytes) }
            }
        }
        // One instant for the whole push: the entity time and every slot record agree.
        val nowMillis = env.nowMillis()
        // Milliseconds are dropped and the string is ISO-8601 in UTC; the entity time passed below
        // is the same reading in whole seconds.
        val instant = Instant.ofEpochMilli(nowMillis)
            .truncatedTo(ChronoUnit.SECONDS).toString()
        // Keyed by cloud filename, which is also how the upload is matched to the entity's slots.
        val uploads = LinkedHashMap<String, ByteArray>()
        // Starts from the stored pairing, so slots this push leaves alone keep their records.
        val nextSynced = synced.slots.toMutableMap()
        val records = uploadable.map { slotId ->
            val contents = local.getValue(slotId).bytes
            // Computed once, embedded in the header and recorded as the
            // synced pair.
            val remoteHash = UbisoftSaveFile.newHash(contents)
            // The cloud record gets the stamped size, while the pairing stores the unstamped size
            // and content key, matching what scanLocal computes for the local file.
            val bytes = UbisoftSaveFile.stamp(contents, remoteHash)
            // A slot new to the cloud is named by its number, for example slot 3 becomes "3",
            // which slotsByNumber parses back to 3.
            val filename = remote[slotId]?.filename ?: slotId.toString()
            uploads[filename] = bytes
            nextSynced[slotId] = UbisoftSyncedSlot(
                contentKey = UbisoftSaveFile.contentKey(contents),
                remoteHash = remoteHash,
                size = contents.size.toLong(),
            )
            // An existing cloud slot keeps its id; a new one uses its slot number.
            UbisoftCloudSlot(
                id = remote[slotId]?.id ?: slotId,
                filename = filename,
                hash = remoteHash,
                size = bytes.size.toLong(),
                lastModified = instant,
            )
        }
        // Slots the push does not touch are written back unchanged, new ones appended.
        val written = transport.writeEntity(
            target.uplayId,
            entity,
            mergeSlots(entity?.slots.orEmpty(), records),
            nowMillis / 1000,
            env.pcName,
        )
        // The new revision is stored before the bytes go up, with the old slots.
        saveState(
            target,
            State(userId = target.userId, uplayId = target.uplayId, revision = written.revision, slots = synced.slots),
        )
        // The entity is written first, and the intermediate state carries the new revision with
        // the old pairing. If both attempts below throw, later pushes still pass the revision
        // check while the slots stay unsynced.
        try {
            // Any failure other than cancellation gets exactly one retry; a failure of the retry
            // leaves pushCore.
            transport.upload(target.uplayId, productId, uploads)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("UbisoftCloud").w(
                "Cloud save upload for ${target.steamAppId} failed (${describe(e)}), trying once more",
            )
            transport.upload(target.uplayId, productId, uploads)
        }
        // All bytes are stored: the uploaded slots are synced now.
        saveState(
            target,
            State(
                userId = target.userId,
                uplayId = target.uplayId,
                revision = written.revision,
                slots = nextSynced,
            ),
        )
        // After the final state is saved, each uploaded slot loses its marker and its local file
        // is given the same stamped bytes, looked up by the same filename rule as above.
        uploadable.forEach { slotId ->
            marker(target.saveDir, slotId).delete()
            // The local file gets the same header as the cloud copy.
            stampLocal(target.saveDir, local.getValue(slotId), uploads.getValue(remote[slotId]?.filename ?: slotId.toString()))
        }
        Timber.tag("UbisoftCloud").i(
            "Cloud save push for ${target.steamAppId}: ${uploadable.size} slot(s) uploaded, " +
                "revision ${written.revision}",
        )
        return true
    }

    /**
     * A slot may be uploaded when the cloud still carries what was last
     * synced, or already carries exactly this upload.
     */
    internal fun pushAllowed(
        remote: UbisoftCloudSlot?,
        synced: UbisoftSyncedSlot?,
        mine: UbisoftLocalSlot,
    ): Boolean = when {
        // With no cloud slot, upload only a slot never synced, so one removed from the cloud is
        // not re-created. A cloud hash equal to the last synced one allows it; otherwise only a
        // cloud copy that already carries this file's uploadHash does. Hashes compare
        // case-insensitively.
        remote == null -> synced == null
        synced != null && remote.hash.equals(synced.remoteHash, ignoreCase = true) -> true
        else -> remote.hash.equals(mine.uploadHash, ignoreCase = true)
    }

    // ------------------------------------------------------------------
    // Local files, remote backups
    // ------------------------------------------------------------------

    internal class Env(
        val nowMillis: () -> Long,
        val pcName: String,
        val backup: suspend (File, List<File>) -> Unit,
    )

    /**
     * Built per sync, so the backup lambda captures this context and game.
     */
    internal fun env(context: Context, steamAppId: Int): Env = Env(
        nowMillis = UbisoftCloudSavesManagerEnvClock,
        pcName = pcName(),
        backup = { dir, files ->
            // Local saves are copied out of the container before they are overwritten.
            if (PrefManager.ubisoftSaveBackupEnabled && files.isNotEmpty()) {
                // A null result from the backup becomes SyncAbort, which stops the pull before any
                // save is overwritten; with backups off or no files, nothing happens.
                UbisoftSaveBackup.backup(context, steamAppId, dir, files)
                    ?: throw SyncAbort("could not back up the local saves")
            }
        },
    )

    /** The device model in printable ASCII, at most 32 characters. */
    private fun pcName(): String {
        // Only characters from space to tilde survive, then trimming and a cut to 32 characters; a
        // model with nothing left becomes "Android".
        val name = Build.MODEL.orEmpty().filter { it in ' '..'~' }.trim().take(32)
        return name.ifEmpty { "Android" }
    }

    /**
     * Failures here are only logged: the upload has already succeeded, and the file is replaced
     * only when its length and date still match the scan.
     */
    private fun stampLocal(saveDir: File, local: LocalFile, stamped: ByteArray) {
        val file = local.file
        // Only a file that is unchanged since the scan is replaced.
        if (!file.isFile || file.length() != local.bytes.size.toLong() ||
            file.lastModified() != local.modified
        ) return
        // The staging name starts with a dot and ends in .part, so clearParts removes a leftover
        // one when the save name ends in .save.
        val part = File(saveDir, ".${file.name}.part")
        try {
            part.writeBytes(stamped)
            // The scan's date is put back, so stamping alone does not make the file look newer.
            part.setLastModified(local.modified)
            if (!part.renameTo(file)) {
                Timber.tag("UbisoftCloud").w("Could not stamp ${file.name} after upload")
            }
        } catch (e: Exception) {
            Timber.tag("UbisoftCloud").w("Could not stamp ${file.name} after upload: ${describe(e)}")
        } finally {
            part.delete()
        }
    }

    /**
     * Copies go to remote_backup/<uplayId> under the state folder as <slot>-<hash>.save; a copy
     * with the same slot and hash replaces the earlier one.
     */
    private fun keepRemoteBackup(target: Target, slotId: Int, remoteHash: String, contents: ByteArray) {
        val directory = File(target.stateDir, "remote_backup/${target.uplayId}")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw SyncAbort("could not create the cloud copy folder")
        }
        // Only letters and digits of the hash go into the file name.
        val hash = (remoteHash.filter { it.isLetterOrDigit() }.take(64)).ifEmpty { "unknown" }
        val file = File(directory, "$slotId-$hash.save")
        val part = File(directory, file.name + ".part")
        // Writing a .part file and renaming it means a partial write never carries the final name.
        part.writeBytes(contents)
        if (!part.renameTo(file)) {
            part.delete()
            throw SyncAbort("could not keep the cloud copy of slot $slotId")
        }
        // The five newest copies of a slot are kept.
        directory.listFiles().orEmpty()
            .filter { it.isFile && it.name.startsWith("$slotId-") && it.name.endsWith(".save") }
            .sortedWith(UbisoftCloudSavesManagerKeepRemoteComparator())
            .drop(5)
            .forEach(File::delete)
    }

    // ------------------------------------------------------------------
    // Local save files and the per-slot push marker
    // ------------------------------------------------------------------

    private class LocalFile(
        val file: File,
        val bytes: ByteArray,
        /** The file date from the scan; the file is only stamped while it still carries it. */
        val modified: Long,
        val slot: UbisoftLocalSlot,
    )

    /**
     * Only regular files whose names slotOf maps to a slot are read, ordered by slot number; a
     * missing folder gives an empty map.
     */
    private fun scanLocal(saveDir: File): Map<Int, LocalFile> {
        return saveDir.listFiles()
            ?.asSequence()
            ?.filter { it.isFile }
            ?.mapNotNull { file -> UbisoftSaveFile.slotOf(file.name)?.let { it to file } }
            ?.associateTo(TreeMap()) { (slot, file) ->
                val modified = file.lastModified()
                // Read once; every hash comes from these bytes.
                val bytes = file.readBytes()
                // The date is read before the bytes, so a write during the scan shows up as a date
                // mismatch when stampLocal checks later.
                slot to LocalFile(
                    file = file,
                    bytes = bytes,
                    modified = modified,
                    slot = UbisoftLocalSlot(
                        UbisoftSaveFile.contentKey(bytes),
                        bytes.size.toLong(),
                        UbisoftSaveFile.stampedHash(bytes),
                        UbisoftSaveFile.newHash(bytes),
                        marker(saveDir, slot).exists(),
                    ),
                )
            }
            ?: emptyMap()
    }

    internal fun hasSaveFiles(saveDir: File): Boolean =
        saveDir.listFiles()?.any { it.isFile && UbisoftSaveFile.slotOf(it.name) != null } == true

    /** Slots marked as deleted by a `.delete` file in the save folder. */
    private fun deletedSlots(saveDir: File): Set<Int> =
        saveDir.listFiles()?.filter { it.isFile && it.name.endsWith(".delete") }
            ?.mapNotNullTo(HashSet()) { UbisoftSaveFile.slotOf(it.name.removeSuffix(".delete")) }
            .orEmpty()

    /** The marker of a slot that still has to be uploaded. */
    private fun marker(saveDir: File, slot: Int): File =
        File(saveDir, "${UbisoftSaveFile.fileName(slot)}.upload")

    /** The staging file of a slot during an apply. */
    private fun partFile(saveDir: File, slot: Int): File =
        File(saveDir, ".${UbisoftSaveFile.fileName(slot)}.part")

    // ------------------------------------------------------------------
    // Synced state
    // ------------------------------------------------------------------

    internal class State(
        val userId: String,
        val uplayId: Long,
        val revision: Int?,
        val slots: Map<Int, UbisoftSyncedSlot>,
    )

    /** State lives in the container, never in the app's shared preferences. */
    private fun stateFile(target: Target): File = File(target.stateDir, "state.json")

    /**
     * Any parse error gives null, the same as a missing file, and the pull then plans with no
     * pairing at all.
     */
    internal fun loadState(target: Target): State? {
        return try {
            val file = stateFile(target)
            if (!file.isFile) return null
            val json = JSONObject(file.readText())
            // State of another account or another product is not used.
            if (json.optString("userId") != target.userId ||
                json.optLong("uplayId", -1L) != target.uplayId
            ) {
                Timber.tag("UbisoftCloud").i("Cloud save state belongs to another account or game; starting without it")
                return null
            }
            val slots = buildMap {
                val slotsJson = json.getJSONObject("slots")
                val keys = slotsJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Keys that are not integers are skipped.
                    val slot = key.toIntOrNull() ?: continue
                    val entry = slotsJson.getJSONObject(key)
                    put(
                        slot,
                        UbisoftSyncedSlot(
                            contentKey = entry.getString("contentKey"),
                            remoteHash = entry.getString("remoteHash"),
                            size = entry.getLong("size"),
                        ),
                    )
                }
            }
            State(
                userId = json.optString("userId"),
                uplayId = json.optLong("uplayId", -1L),
                revision = if (json.has("revision") && !json.isNull("revision")) json.getInt("revision") else null,
                slots = slots,
            )
        } catch (e: Throwable) {
            Timber.tag("UbisoftCloud").w(
                "Cloud save state is unreadable (${e.javaClass.simpleName})",
            )
            null
        }
    }

    /**
     * The state is written to a .tmp file and renamed; if the rename fails, the JSON is written
     * directly and the temp file is removed.
     */
    internal fun saveState(target: Target, state: State) {
        val json = JSONObject()
            .put("userId", state.userId)
            .put("uplayId", state.uplayId)
            .put(
                "slots",
                JSONObject().apply {
                    state.slots.toSortedMap().forEach { (slot, synced) ->
                        put(
                            slot.toString(),
                            JSONObject()
                                .put("contentKey", synced.contentKey)
                                .put("remoteHash", synced.remoteHash)
                                .put("size", synced.size),
                        )
                    }
                },
            )
        // A null revision is omitted, which loadState reads back as null.
        if (state.revision != null) json.put("revision", state.revision)
        val file = stateFile(target)
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(json.toString())
        if (!temp.renameTo(file)) {
            file.writeText(json.toString())
            temp.delete()
        }
    }

    // ------------------------------------------------------------------
    // Apply incoming files with a rollback journal
    // ------------------------------------------------------------------

    /**
     * One place-in-place move. [size] and [modified] are what was put in place
     * and let the rollback decide whether removing the target could delete a
     * newer file the user wrote after the apply.
     */
    private class Op(
        val target: File,
        val backup: File?,
        val placed: Boolean,
        val size: Long,
        val modified: Long,
    ) {
        /**
         * A size below zero means unknown, so the check never fires. If 2048 bytes were placed and
         * the file now holds 2100 or has another date, it counts as rewritten and the rollback
         * leaves it alone.
         */
        fun rewritten(): Boolean =
            placed && size >= 0 && (target.length() != size || target.lastModified() != modified)
    }

    /**
     * Every failure throws, and the caller turns it into a Failed pull.
     */
    private fun applyPull(target: Target, downloads: Map<Int, ByteArray>) {
        val dir = target.saveDir
        if (!dir.isDirectory && !dir.mkdirs()) throw SyncAbort("could not create the save folder")
        val backupRoot = File(target.stateDir, "backups")
        // The folder is named by wall-clock milliseconds, which the pruning below reads back as
        // the run's age.
        val backupDir = File(backupRoot, System.currentTimeMillis().toString())
        val staged = ArrayList<Pair<Op, File>>()
        try {
            // Stage everything first: a failed write stops the apply before
            // any local file is touched.
            for ((slot, bytes) in downloads) {
                val staging = partFile(dir, slot)
                staging.writeBytes(bytes)
                val final = File(dir, UbisoftSaveFile.fileName(slot))
                // Only an existing save gets a backup path; a slot new on this device is recorded
                // with none, so a rollback simply removes it.
                staged += Op(
                    target = final,
                    backup = if (final.exists()) File(backupDir, final.name) else null,
                    placed = true,
                    size = staging.length(),
                    modified = staging.lastModified(),
                ) to staging
            }
            val ops = staged.map { it.first }
            val journal = journalFile(target)
            // The journal is written after all staging has succeeded and before the first move, so
            // a crash during the moves leaves it for recoverJournal.
            writeJournal(journal, ops)
            try {
                for ((op, staging) in staged) {
                    // The old save is moved aside before the new one takes its name, so an op is
                    // never half-placed without its backup.
                    op.backup?.let { move(op.target, it) }
                    move(staging, op.target)
                }
            } catch (e: Throwable) {
                // Restore right away; the journal stays behind only when the
                // restore also failed.
                try {
                    // Undone in reverse order, like recoverJournal does after a crash.
                    rollback(ops)
                    journal.delete()
                } catch (_: Throwable) {
                    // recoverJournal() walks the journal at the next launch.
                }
                throw e
            }
            // Reached only when every move succeeded.
            finishJournal(journal)
        } finally {
            // After a successful move the staging file no longer exists, so this cleans up only
            // when staging or moving was cut short.
            staged.forEach { (_, staging) -> staging.delete() }
            clearParts(dir)
        }
        // Backup runs beyond the five newest are removed once older than a week.
        val now = System.currentTimeMillis()
        // Backup runs are sorted, the first five are spared, and the rest are deleted only when
        // their name is more than 604,800,000 ms old; a name that is not a number reads as 0 and
        // always counts as old.
        backupRoot.listFiles { file -> file.isDirectory }
            ?.sortedWith(UbisoftCloudSavesManagerApplyPullComparator())
            ?.drop(5)
            ?.filter { now - (it.name.toLongOrNull() ?: 0L) > 604_800_000L }
            ?.forEach { it.deleteRecursively() }
    }

    /**
     * Parent folders are created first, since the backup folder of a run does not exist before its
     * first move.
     */
    private fun move(from: File, to: File) {
        to.parentFile?.mkdirs()
        if (!from.renameTo(to)) throw SyncAbort("could not move a save file")
    }

    /**
     * Throws on a removal or move it cannot make, which leaves the journal in place for another
     * attempt.
     */
    private fun rollback(ops: List<Op>) {
        for (op in ops.asReversed()) {
            val backup = op.backup
            if (backup != null) {
                if (backup.exists()) {
                    // A save that changed after it was placed is never deleted:
                    // the old copy stays in the backup dir.
                    if (!op.target.exists()) {
                        // A missing target means the move of the new file never happened, so the
                        // old save simply goes back.
                        move(backup, op.target)
                    } else if (op.placed) {
                        if (op.rewritten()) {
                            Timber.tag("UbisoftCloud").w(
                                "Cloud save rollback kept a save that changed after it was placed: ${op.target.name}",
                            )
                            continue
                        }
                        // The placed download is removed only after the check above shows it is
                        // unchanged.
                        if (!op.target.delete()) throw SyncAbort("could not remove a placed save")
                        move(backup, op.target)
                    }
                }
            } else if (op.placed && op.target.exists()) {
                // No backup and still present: this is a save the apply created for a new slot.
                if (op.rewritten()) {
                    // A newer save replaced ours after the apply: it stays.
                    Timber.tag("UbisoftCloud").w(
                        "Cloud save rollback kept a save that changed after it was placed: ${op.target.name}",
                    )
                    continue
                }
                // Removing the created file restores the state before the apply, where the slot
                // had no save.
                if (!op.target.delete()) throw SyncAbort("could not remove a placed save")
            }
        }
    }

    private fun journalFile(target: Target): File = File(target.stateDir, "apply.json")

    /**
     * A failure here throws before any move, so nothing needs undoing, and applyPull's finally
     * clause still removes the staging files.
     */
    private fun writeJournal(journal: File, ops: List<Op>) {
        val array = JSONArray()
        for (op in ops) {
            array.put(
                JSONObject()
                    .put("target", op.target.path)
                    .put("placed", op.placed)
                    .put("size", op.size)
                    .put("modified", op.modified)
                    .apply {
                        val backup = op.backup
                        if (backup != null) put("backup", backup.path)
                    },
            )
        }
        journal.parentFile?.mkdirs()
        val temp = File(journal.parentFile, "${journal.name}.tmp")
        temp.writeText(JSONObject().put("ops", array).toString())
        // The rename means a journal is either complete or absent, never half-written.
        if (!temp.renameTo(journal)) throw SyncAbort("could not write the apply journal")
    }

    /**
     * Marks the journal as completed, storing the marker before the journal
     * disappears so a crash in between can never roll a finished apply back.
     */
    private fun finishJournal(journal: File) {
        // Marking is best-effort. If it fails, the delete below is still tried; if only the delete
        // fails, the done marker makes recoverJournal discard the journal without a rollback.
        runCatching {
            val content = JSONObject()
                .put("ops", JSONArray())
                .put("done", true)
                .toString()
            val temp = File(journal.parentFile, "${journal.name}.tmp")
            temp.writeText(content)
            if (!temp.renameTo(journal)) {
                temp.delete()
                journal.writeText(content)
            }
        }.onFailure {
            Timber.tag("UbisoftCloud").w("Could not mark the apply journal done: ${describe(it)}")
        }
        if (!journal.delete()) Timber.tag("UbisoftCloud").w("Could not delete the finished apply journal")
    }

    /**
     * No journal means nothing to recover.
     */
    private fun recoverJournal(target: Target): Boolean {
        val journal = journalFile(target)
        if (!journal.exists()) return true
        // Any failure below leaves the journal in place, so it is retried on
        // the next launch.
        return runCatching {
            // An unparsable journal lands in getOrElse, so it is kept and the sync stops.
            val json = JSONObject(journal.readText())
            // A journal marked done belongs to a finished apply; any other is rolled back.
            if (json.optBoolean("done")) {
                journal.delete()
                return@runCatching true
            }
            val array = json.getJSONArray("ops")
            val ops = (0 until array.length()).map { index ->
                val entry = array.getJSONObject(index)
                Op(
                    target = File(entry.getString("target")),
                    backup = entry.optString("backup").takeIf { it.isNotEmpty() }?.let(::File),
                    placed = entry.getBoolean("placed"),
                    size = entry.optLong("size", -1L),
                    modified = entry.optLong("modified", -1L),
                )
            }
            // Ops come from the journal and may lack size and date, which makes rewritten() false.
            rollback(ops)
            // The journal is deleted only after the rollback succeeded.
            if (!journal.delete()) throw SyncAbort("could not delete the apply journal")
            Timber.tag("UbisoftCloud").w("Cloud save apply journal found, rolled back ${ops.size} step(s)")
            true
        }.getOrElse { e ->
            Timber.tag("UbisoftCloud").w("Cloud save apply journal rollback failed: ${describe(e)}")
            false
        }
    }

    // ------------------------------------------------------------------
    // Small helpers
    // ------------------------------------------------------------------

    private fun now(): Long = SystemClock.elapsedRealtime()

    /**
     * Only the SyncAbort message, an HTTP status when it is nonzero, or the class name reaches the
     * logs, never another exception's message.
     */
    internal fun describe(e: Throwable): String = when (e) {
        is SyncAbort -> e.message ?: ""
        is UbisoftCloudException -> if (e.httpStatus != 0) "UbisoftCloudException HTTP ${e.httpStatus}" else "UbisoftCloudException"
        else -> e.javaClass.simpleName
    }

    /**
     * Matches dot-prefixed names ending in .save.part, which fit both the apply's staging files
     * and stampLocal's stamp files for .save saves.
     */
    private fun clearParts(dir: File) {
        dir.listFiles()
            ?.filter { it.isFile && it.name.startsWith(".") && it.name.endsWith(".save.part") }
            ?.forEach(File::delete)
    }

    /**
     * The newest cloud date of the conflicting slots, or the entity timestamp
     * when no slot has a readable date.
     */
    internal fun conflictRemoteMillis(entity: UbisoftCloudEntity?, conflicts: Set<Int>): Long? {
        // With dates parsing to 100 ms and 250 ms, the result is 250. When none parse, an entity
        // timestamp of "100" in seconds gives 100,000 ms, and a missing or non-numeric timestamp
        // gives null.
        val dates = slotsByNumber(entity)
        return conflicts.mapNotNull { slot -> parseTime(dates[slot]?.lastModified) }.maxOrNull()
            ?: entity?.timestamp?.trim()?.toLongOrNull()?.times(1000)
    }

    /**
     * The offset form is tried first; a date-time without an offset is read as UTC. Blank or
     * unparsable text gives null.
     */
    internal fun parseTime(value: String?): Long? {
        val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }
            .recoverCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli() }
            .getOrNull()
    }

    /**
     * Matched by filename, with existing order kept: existing [a, b] and pushed [b', c] give [a,
     * b', c].
     */
    internal fun mergeSlots(
        existing: List<UbisoftCloudSlot>,
        pushed: List<UbisoftCloudSlot>,
    ): List<UbisoftCloudSlot> {
        val updated = pushed.associateBy { it.filename }
        val known = existing.mapTo(HashSet()) { it.filename }
        return existing.map { updated[it.filename] ?: it } + pushed.filterNot { it.filename in known }
    }

    /**
     * Only filenames that parse as integers above zero become slots, so "7" and "07" both map to 7
     * and a later one overwrites an earlier one; "0" and non-numeric names are skipped.
     */
    private fun slotsByNumber(entity: UbisoftCloudEntity?): Map<Int, UbisoftCloudSlot> =
        sortedMapOf<Int, UbisoftCloudSlot>().apply {
            entity?.slots.orEmpty().forEach { slot ->
                val number = slot.filename.toIntOrNull()?.takeIf { it > 0 } ?: run {
                    Timber.tag("UbisoftCloud").d("Cloud save slot with an unexpected name kept as is: ${slot.filename}")
                    return@forEach
                }
                put(number, slot)
            }
        }

    /**
     * describe() prints its message as is, so the message text is what appears in the logs.
     */
    private class SyncAbort(message: String) : Exception(message)

    sealed interface PullResult {
        data class Conflict(val localMillis: Long, val remoteMillis: Long?) : PullResult
        /**
         * The reason is an exception class name or "journal_rollback".
         */
        data class Failed(private val reason: String) : PullResult
        data object NoCloudSaves : PullResult
        data object Synced : PullResult
    }
}
