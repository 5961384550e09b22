package app.jalmetra.utils

import android.content.Context
import app.jalmetra.PrefManager
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * Local, on-device save backups for the cloud sync flows.
 *
 * Each backup is a ZIP of the save roots plus a JSON sidecar, written to
 * `<filesDir>/save_backups/<provider>_<gameId>/`. Two kinds exist:
 * [Kind.PRE_SYNC] before a sync, kept per the `saveBackupsToKeep` setting,
 * and [Kind.PRE_RESTORE] before a restore, of which only the newest is kept.
 *
 * A backup is skipped when its content fingerprint - root layout plus
 * relative path, size and mtime per file - matches the newest backup of the
 * same kind, when the saves exceed the size cap, or when free space is short.
 *
 * Safety contract:
 *  - Backup failures are logged and reported as "no backup", never thrown
 *    to the caller.
 *  - A backup counts as existing only when both its ZIP and its sidecar
 *    have been finalized by rename; a ZIP without sidecar is not listed.
 *  - Restore snapshots the current state ([Kind.PRE_RESTORE]) before
 *    overwriting and rolls back to that snapshot on failure.
 *  - Archived paths are stored relative to their root and re-validated on
 *    restore: traversal is rejected and nothing is written through symlinks.
 *
 * All work is synchronous file I/O under a process-wide mutex, run on
 * [Dispatchers.IO].
 */
object CloudSaveBackupManager {
    /** Largest total save size that is backed up. */
    private const val MAX_BACKUP_BYTES = 512L * 1024 * 1024

    /**
     * readBackups ignores sidecars of any other version. Changing this hides every existing backup
     * from listing, pruning and rollback.
     */
    private const val META_VERSION = 1

    /**
     * The kotlinx Mutex is not reentrant. Code already holding it must call backupLocked and
     * restoreLocked directly, never backup() or restore(), or it suspends forever.
     */
    private val lock = Mutex()
    /**
     * ignoreUnknownKeys lets a sidecar with extra fields still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // --- public types --------------------------------------------------------

    enum class Kind { PRE_SYNC, PRE_RESTORE }

    /** A save root to back up: the whole [dir], or only [files] inside it. */
    data class BackupRoot(
        val id: String,
        val dir: File,
        val files: List<File>? = null,
    )

    data class SaveBackup(
        val provider: String,
        val gameId: String,
        val file: File,
        val createdAt: Long,
        val sizeBytes: Long,
        val fileCount: Int,
        val kind: Kind,
    )

    /** Snapshot the given roots, serialized with all other backups and
     *  restores. Returns whether a backup was actually written. */
    suspend fun backup(
        context: Context,
        providerTag: String,
        gameId: String,
        backupRoots: List<BackupRoot>,
        kind: Kind = Kind.PRE_SYNC,
    ): Boolean = lock.withLock {
        withContext(Dispatchers.IO) {
            CloudSaveBackupTask(context, providerTag, gameId, backupRoots, kind)()
        }
    }

    /** Restore [backup]: snapshot the current saves first, then overwrite,
     *  rolling back on failure. */
    suspend fun restore(context: Context, backup: SaveBackup): Boolean =
        lock.withLock { withContext(Dispatchers.IO) { CloudSaveRestoreTask(context, backup)() } }

    /** A [BackupSession] whose roots are resolved only when it is first used. */
    fun session(
        context: Context,
        provider: String,
        gameId: String,
        roots: () -> List<BackupRoot>,
    ): BackupSession = BackupSession(context, provider, gameId, roots)

    /**
     * Lazy backup handle for callers that can only build the roots later.
     *
     * [roots] is resolved and the backup run on the first [ensure]; the
     * outcome is remembered and returned by later calls. Errors other than
     * cancellation are caught inside [ensure].
     */
    class BackupSession(
        private val context: Context,
        private val provider: String,
        private val gameId: String,
        private val roots: () -> List<BackupRoot>,
    ) {
        private val mutex = Mutex()
        // false is cached as well, so a failed session is not retried. Cancellation leaves result
        // unset, so a later ensure tries again.
        private var result: Boolean? = null

        suspend fun ensure(): Boolean = mutex.withLock {
            result?.let { return it }
            val resolved = try {
                val r = withContext(Dispatchers.IO) { roots() }
                backup(context, provider, gameId, r)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "Save backup roots failed for $provider/$gameId")
                false
            }
            result = resolved
            resolved
        }
    }

    /** The configured number of pre-sync backups to keep, never negative;
     *  3 if the setting can't be read. */
    fun backupsToKeep(): Int = try {
        // A negative setting counts as 0, which turns pre-sync backups off.
        PrefManager.saveBackupsToKeep.coerceAtLeast(0)
    } catch (e: Exception) {
        Timber.tag(TAG).w(e, "Could not read save backup count, using default")
        3
    }

    /**
     * All available backups for a game, newest first. Reads only the small
     * sidecar JSON files - cheap, never opens a ZIP. Sidecars that don't name
     * this provider/game are ignored, so one game's folder can't leak into
     * another's list.
     */
    fun listBackups(context: Context, provider: String, gameId: String): List<SaveBackup> =
        try {
            readBackups(gameDir(context, provider, gameId), provider, gameId).map { it.first }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Listing save backups failed for $provider/$gameId")
            emptyList()
        }

    /** Delete a backup's ZIP and its sidecar. Returns whether both are gone. */
    fun deleteBackup(backup: SaveBackup): Boolean = try {
        // A file that is already missing counts as deleted.
        val zipDeleted = !backup.file.exists() || backup.file.delete()
        val sidecar = sidecarOf(backup.file)
        val jsonDeleted = !sidecar.exists() || sidecar.delete()
        zipDeleted && jsonDeleted
    } catch (e: Exception) {
        Timber.tag(TAG).w(e, "Deleting save backup ${backup.file} failed")
        false
    }

    // --- backup ------------------------------------------------------------

    /** Outcome of a backup attempt, for the caller's logging. */
    internal enum class Outcome { WRITTEN, SKIPPED, SKIPPED_UNSAFE, FAILED }

    internal fun backupLocked(
        context: Context,
        providerTag: String,
        gameId: String,
        backupRoots: List<BackupRoot>,
        kind: Kind,
        keep: File? = null,
    ): Outcome {
        return try {
            // Pre-sync backups are off when set to keep none.
            if (kind == Kind.PRE_SYNC && backupsToKeep() == 0) return Outcome.SKIPPED

            val resolved = backupRoots.mapNotNull(::resolveRoot)
            val files = resolved.flatMap { it.files }
            // Roots that could not be resolved were dropped above. With no files left, nothing is
            // written.
            if (files.isEmpty()) return Outcome.SKIPPED

            // Oversized saves are skipped, not partially backed up.
            val totalBytes = files.sumOf { it.size }
            // The limit is 536,870,912 bytes (512 MiB).
            if (totalBytes > MAX_BACKUP_BYTES) {
                Timber.tag(TAG).w(
                    "Save backup skipped for $providerTag/$gameId: $totalBytes bytes " +
                        "exceeds the limit",
                )
                return Outcome.SKIPPED_UNSAFE
            }

            val dir = gameDir(context, providerTag, gameId)
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create $dir")

            // Old pre-sync backups are pruned before the free-space check.
            if (kind == Kind.PRE_SYNC) prune(dir, providerTag, gameId, kind, keep = keep)

            // Free-space gate: room for the ZIP plus the same again as headroom.
            if (context.filesDir.usableSpace < 2 * totalBytes) {
                Timber.tag(TAG).w(
                    "Save backup skipped for $providerTag/$gameId: not enough " +
                        "free space for $totalBytes bytes",
                )
                return Outcome.SKIPPED_UNSAFE
            }

            // Inertia: nothing changed for this game since its newest backup
            // of the same kind - no new ZIP.
            val fingerprint = fingerprint(resolved, files)
            // readBackups is newest first, so this is the newest backup of the same kind.
            val newest = readBackups(dir, providerTag, gameId).firstOrNull { it.first.kind == kind }
            // The fingerprint includes mtime, so touching a file without changing its content
            // still produces a new backup.
            if (newest?.second?.fingerprint == fingerprint) {
                Timber.tag(TAG).i("Save backup skipped for $providerTag/$gameId: unchanged since the last ${kind.name} backup")
                return Outcome.SKIPPED
            }

            // Leftovers of an interrupted earlier run.
            dir.listFiles { f -> f.name.endsWith(".part") }?.forEach { it.delete() }

            // First timestamp whose ZIP and sidecar names are both still free.
            var createdAt = System.currentTimeMillis()
            // stamp has millisecond resolution, so each +1 gives new names. The loop checks both
            // names, so an orphaned ZIP or sidecar is never overwritten.
            while (File(dir, "${stamp(createdAt)}.zip").exists() || File(dir, "${stamp(createdAt)}.json").exists()) {
                createdAt++
            }
            val timestamp = stamp(createdAt)
            val zipFile = File(dir, "$timestamp.zip")
            val sidecarFile = File(dir, "$timestamp.json")
            val zipTmp = File(dir, "$timestamp.zip.part")
            val sidecarTmp = File(dir, "$timestamp.json.part")
            // .part files are deleted on every path out, including failure.
            try {
                // Entry names are "files/<rootId>/<relPath>". planRestore depends on the "files/"
                // prefix and matches root ids by longest prefix.
                ZipOutputStream(BufferedOutputStream(FileOutputStream(zipTmp), 8 * 1024)).use { zos ->
                    for (file in files) {
                        zos.putNextEntry(ZipEntry("files/${file.rootId}/${file.relPath}").apply {
                            time = file.mtime
                        })
                        // If a collected file has since become a symlink, opening it with
                        // NOFOLLOW_LINKS fails and the whole backup is FAILED.
                        Files.newInputStream(file.path, LinkOption.NOFOLLOW_LINKS).use { it.copyTo(zos) }
                        zos.closeEntry()
                    }
                }
                val sidecar = Sidecar(
                    version = META_VERSION,
                    provider = providerTag,
                    gameId = gameId,
                    createdAt = createdAt,
                    kind = kind.name,
                    fingerprint = fingerprint,
                    sizeBytes = totalBytes,
                    fileCount = files.size,
                    roots = resolved.map { SidecarRoot(it.id, it.path.toString(), it.wholeDir) },
                )
                sidecarTmp.writeText(json.encodeToString(Sidecar.serializer(), sidecar))

                // The ZIP is renamed before the sidecar. A crash between the two renames leaves a
                // ZIP that readBackups never lists, and the name check above never reuses that
                // name.
                if (!zipTmp.renameTo(zipFile)) throw IOException("Cannot finalize ${zipFile.name}")
                if (!sidecarTmp.renameTo(sidecarFile)) {
                    zipFile.delete() // ZIP without JSON would be unlistable debris
                    throw IOException("Cannot finalize ${sidecarFile.name}")
                }
            } finally {
                // After a successful rename these no longer exist and the delete is a no-op.
                zipTmp.delete()
                sidecarTmp.delete()
            }

            Timber.tag(TAG).i("Save backup ${kind.name} for $providerTag/$gameId: ${files.size} file(s), $totalBytes bytes -> ${zipFile.name}")
            // This prune runs only after a successful write, with the same keep as above.
            prune(dir, providerTag, gameId, kind, keep = keep)
            Outcome.WRITTEN
        } catch (e: CancellationException) {
            throw e // keep coroutine cancellation semantics intact
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Save backup failed for $providerTag/$gameId")
            Outcome.FAILED
        }
    }

    /** Keep only the newest backups OF [kind]: [backupsToKeep] for PRE_SYNC,
     *  one for PRE_RESTORE. [keep] is never deleted. */
    private fun prune(dir: File, providerTag: String, gameId: String, kind: Kind, keep: File?) {
        // The list is newest first, so drop(keepCount) leaves the newest. With 5 PRE_SYNC backups
        // and keepCount 3, the two oldest go. keep is filtered after the drop, so it survives
        // without counting toward keepCount.
        val keepCount = if (kind == Kind.PRE_SYNC) backupsToKeep() else 1
        readBackups(dir, providerTag, gameId).map { it.first }
            .filter { it.kind == kind }
            .drop(keepCount)
            .filter { keep == null || it.file.absoluteFile != keep.absoluteFile }
            .forEach { deleteBackup(it) }
    }

    // --- restore -----------------------------------------------------------

    /** `true` on a restored backup, `false` if it can't be used (missing
     *  ZIP/sidecar, or the safety snapshot failed) - the caller reports the
     *  failure. A failure while applying after the snapshot rolls back to
     *  the pre-restore state and rethrows. */
    internal fun restoreLocked(context: Context, backup: SaveBackup): Boolean {
        val sidecarFile = sidecarOf(backup.file)
        if (!backup.file.isFile || !sidecarFile.isFile) {
            Timber.tag(TAG).w("Save restore refused: ${backup.file.name} or its sidecar is missing")
            return false
        }
        // A sidecar that fails to decode throws out of restore() here rather than returning false.
        val sidecar = json.decodeFromString(Sidecar.serializer(), sidecarFile.readText())
        // The plan is built before the snapshot. A corrupt archive, an escaping entry or a
        // symlinked root therefore aborts before anything is written, the snapshot included.
        val plan = planRestore(backup.file, sidecar)

        // Whole-dir roots are snapshotted in full because restoring them deletes extra files.
        // File-list roots are snapshotted only where the restore will write.
        val restoreRoots = sidecar.roots.map { r ->
            val root = File(r.absolutePath)
            if (r.wholeDir) {
                BackupRoot(r.id, root)
            } else {
                // Snapshot exactly the files the restore will overwrite.
                val rootPath = plan.roots.getValue(r.id)
                val rootFiles = plan.entries.keys
                    .filter { it.startsWith(rootPath) }
                    .map { it.toFile() }
                BackupRoot(r.id, root, files = rootFiles)
            }
        }
        // keep protects the backup being restored. Restoring a PRE_RESTORE backup writes a new
        // PRE_RESTORE snapshot, and pruning to one would otherwise delete the source before it is
        // applied.
        val outcome = backupLocked(
            context, sidecar.provider, sidecar.gameId, restoreRoots, Kind.PRE_RESTORE, keep = backup.file,
        )
        // The safety snapshot is the prerequisite for undo - without it we do
        // not touch the current state.
        if (outcome == Outcome.FAILED || outcome == Outcome.SKIPPED_UNSAFE) {
            Timber.tag(TAG).w("Save restore aborted: could not back up the current saves first")
            return false
        }
        // With no current saves there is no snapshot; undo then removes what the restore wrote.
        val hadSaves = outcome == Outcome.WRITTEN ||
            restoreRoots.mapNotNull(::resolveRoot).any { it.files.isNotEmpty() }

        try {
            applyRestore(backup.file, plan)
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Save restore failed midway for ${sidecar.provider}/${sidecar.gameId}, rolling back")
            if (hadSaves) {
                rollBack(context, sidecar.provider, sidecar.gameId, backup.file)
            } else {
                plan.entries.keys.forEach { runCatching { Files.deleteIfExists(it) } }
            }
            // After rolling back, the error reaches the caller of restore().
            throw e
        }
        Timber.tag(TAG).i("Restored ${plan.entries.size} save file(s) for ${sidecar.provider}/${sidecar.gameId} from ${backup.file.name}")
        // A restored pre-restore backup is dropped once applied; pre-sync
        // backups stay.
        if (backup.kind == Kind.PRE_RESTORE) deleteBackup(backup)
        return true
    }

    /** Re-apply the newest pre-restore snapshot other than [exclude]. Errors
     *  are logged, not thrown. */
    private fun rollBack(context: Context, providerTag: String, gameId: String, exclude: File) {
        try {
            // This picks the newest PRE_RESTORE snapshot, normally the one just taken for this
            // restore.
            val snapshot = readBackups(gameDir(context, providerTag, gameId), providerTag, gameId)
                .map { it.first }
                .filter { it.kind == Kind.PRE_RESTORE && it.file.absoluteFile != exclude.absoluteFile }
                .maxByOrNull { it.createdAt }
            if (snapshot == null) {
                Timber.tag(TAG).w("No pre-restore backup to roll back to for $providerTag/$gameId")
                return
            }
            val sidecar = json.decodeFromString(Sidecar.serializer(), sidecarOf(snapshot.file).readText())
            // Re-planning re-validates the snapshot against traversal and symlinks before writing.
            applyRestore(snapshot.file, planRestore(snapshot.file, sidecar))
            Timber.tag(TAG).i("Rolled back $providerTag/$gameId to ${snapshot.file.name}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Roll back failed for $providerTag/$gameId")
        }
    }

    /** The resolved ZIP, categorized and validated BEFORE anything touches
     *  the save roots - a corrupt archive fails here, not midway. */
    private class RestorePlan(
        val roots: Map<String, Path>,        // rootId -> normalized root
        val wholeDir: Map<String, Boolean>,  // rootId -> extras-removal on
        val entries: Map<Path, String>,      // target -> zip entry name
    )

    private fun planRestore(file: File, sidecar: Sidecar): RestorePlan {
        /**
         * Roots are normalized so the later startsWith checks compare clean path components.
         */
        val roots = sidecar.roots.associate { it.id to Paths.get(it.absolutePath).normalize() }
        val wholeDir = sidecar.roots.associate { it.id to it.wholeDir }
        // Save roots that are or run through a symlink are refused up front.
        for (rootPath in roots.values) requireRealPath(rootPath)
        val entries = LinkedHashMap<Path, String>()
        ZipFile(file).use { zip ->
            val zipEntries = zip.entries()
            while (zipEntries.hasMoreElements()) {
                val entry = zipEntries.nextElement()
                if (entry.isDirectory || !entry.name.startsWith("files/")) continue
                // Backslash separators map to the same root as '/'.
                val body = entry.name.removePrefix("files/").replace('\\', '/')
                // Match the longest root id that is a prefix of the body - root
                // ids are arbitrary strings and may themselves contain '/'.
                val rootId = roots.keys.filter { body.startsWith("$it/") }
                    .maxByOrNull { it.length }
                    ?: throw IOException("Backup entry has no recorded root: ${entry.name}")
                // trimStart handles "files/a//x". A blank relPath names the root itself and is
                // skipped.
                val relPath = body.substring(rootId.length + 1).trimStart('/')
                if (relPath.isBlank()) continue
                val root = roots.getValue(rootId)
                val target = root.resolve(relPath).normalize()
                // "files/a/../../x" normalizes outside the root and is rejected. An entry naming
                // the root itself is rejected too.
                if (!target.startsWith(root) || target == root) {
                    throw IOException("Backup entry escapes its root: ${entry.name}")
                }
                // Checks the components that exist now; applyRestore checks again before writing.
                checkNoSymlinks(root, target)
                // A directory entry must not become an empty "restored" file.
                if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                    throw IOException("Backup entry target is a directory: $target")
                }
                // If two entries resolve to one target, the later name wins and the target keeps
                // its first position.
                entries[target] = entry.name
            }
        }
        return RestorePlan(roots, wholeDir, entries)
    }

    /** Write every planned entry atomically, then clear extras in whole-dir
     *  roots. Throws on the first failure; the caller owns the rollback. */
    private fun applyRestore(file: File, plan: RestorePlan) {
        // Every file in one restore gets the same mtime.
        val now = System.currentTimeMillis()
        ZipFile(file).use { zip ->
            for ((target, entryName) in plan.entries) {
                val entry = zip.getEntry(entryName)
                    ?: throw IOException("Backup entry vanished: $entryName")
                val parent = target.parent ?: throw IOException("No parent for $target")
                Files.createDirectories(parent)
                // Re-checked at write time because createDirectories and other writers may have
                // changed the path since planning. rootOf always finds a root, since every planned
                // target starts with one.
                checkNoSymlinks(plan.roots.getValue(rootOf(plan.roots, target)), target)

                // The temp file sits in the target's own directory, on the same file system, so
                // the move can be atomic.
                val tmp = parent.resolve(".${target.fileName}.restore.part")
                try {
                    // If the temp path is a symlink, opening with NOFOLLOW_LINKS fails instead of
                    // writing through it.
                    zip.getInputStream(entry).use { input ->
                        Files.newOutputStream(
                            tmp,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE,
                            LinkOption.NOFOLLOW_LINKS,
                        ).use { output -> input.copyTo(output) }
                    }
                    // ATOMIC_MOVE may be unsupported; fall back to a plain replace.
                    try {
                        // With ATOMIC_MOVE the other options may be ignored. Any IOException, not
                        // only an unsupported atomic move, falls back to the plain replace.
                        Files.move(
                            tmp, target,
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
                        )
                    } catch (e: IOException) {
                        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
                    }
                } finally {
                    Files.deleteIfExists(tmp) // no-op after a successful move
                }
                // Restored files carry the restore time as their mtime.
                Files.setLastModifiedTime(target, FileTime.fromMillis(now))
            }
        }
        // Whole-dir roots reproduce the backup state exactly: files the
        // backup doesn't contain are removed.
        for ((rootId, rootPath) in plan.roots) {
            // Only whole-dir roots lose extra files; a root that is missing or not a directory is
            // left alone.
            if (plan.wholeDir[rootId] != true || !Files.isDirectory(rootPath, LinkOption.NOFOLLOW_LINKS)) continue
            // Extras are removed only after every entry is written, so a failure midway leaves
            // them in place. walkFileTree does not follow links, and symlinks are not regular
            // files, so links are never deleted.
            walkRegularFiles(rootPath)
                .filter { it.normalize() !in plan.entries }
                .forEach { Files.deleteIfExists(it) }
        }
    }

    private fun rootOf(roots: Map<String, Path>, target: Path): String =
        roots.entries.filter { target.startsWith(it.value) }.maxBy { it.value.nameCount }.key

    /** Restore refuses a save root that is, or runs through, a symlink: its
     *  nearest existing ancestor must be a real directory equal to its own
     *  real path. */
    private fun requireRealPath(root: Path) {
        // If root /d/x/saves does not exist yet, its nearest existing ancestor /d/x is checked
        // instead. A dangling link counts as existing and fails the directory check.
        var p: Path? = root
        while (p != null && !Files.exists(p, LinkOption.NOFOLLOW_LINKS)) p = p.parent
        if (p == null) return // no ancestor exists at all - nothing to retarget
        // toRealPath resolves every link, so equality means no component of p is a symlink.
        if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) || p.toRealPath() != p) {
            throw IOException("Refusing to restore into a symlinked save root: $root")
        }
    }

    /** No path component below [root] down to [target] may be a symlink. */
    private fun checkNoSymlinks(root: Path, target: Path) {
        var p: Path? = target
        // The root itself is not checked here; requireRealPath covers it. Components that do not
        // exist yet are not links.
        while (p != null && p.startsWith(root) && p != root) {
            if (Files.isSymbolicLink(p)) throw IOException("Refusing to write through a symlink: $p")
            p = p.parent
        }
    }

    // --- root resolution & content fingerprint -----------------------------

    private class Collected(
        val rootId: String,
        val relPath: String, // '/'-separated, relative to the root
        val path: Path,      // real file location
        val size: Long,
        val mtime: Long,
    )

    private class ResolvedRoot(
        val id: String,
        val path: Path,
        val wholeDir: Boolean,
        val files: List<Collected>,
    )

    private fun resolveRoot(root: BackupRoot): ResolvedRoot? {
        // Explicit files may be given under the lexical or the canonical root.
        val rootLexical = root.dir.absoluteFile.toPath().normalize()
        /**
         * The canonical root resolves symlinks. Its path is stored in the sidecar, so a restore
         * writes to the real location.
         */
        val rootReal = try {
            root.dir.canonicalFile.toPath()
        } catch (e: IOException) {
            return null // unresolvable root - dropped, never the sync's problem
        }
        val explicit = root.files
        if (explicit == null) {
            val files = if (Files.isDirectory(rootReal)) {
                // walkFileTree does not follow links, so symlinked files and directories under the
                // root are left out.
                walkRegularFiles(rootReal).mapNotNull { collect(root.id, rootReal, it) }
            } else {
                emptyList()
            }
            return ResolvedRoot(root.id, rootReal, wholeDir = true, files = files)
        }
        val files = explicit.mapNotNull { entry ->
            val file = entry.absoluteFile.toPath().normalize()
            // Express the file relative to whichever root form contains it.
            val relPath = when {
                file.startsWith(rootLexical) ->
                    rootLexical.relativize(file)
                file.startsWith(rootReal) ->
                    rootReal.relativize(file)
                else -> {
                    Timber.tag(TAG).w("Save backup ignores $file: outside root $rootLexical")
                    null
                }
            } ?: return@mapNotNull null
            // relativize of the root against itself gives an empty path.
            if (relPath.toString().isEmpty()) return@mapNotNull null // root itself
            val target = rootReal.resolve(relPath).normalize()
            if (!target.startsWith(rootReal)) return@mapNotNull null
            // Files reached through a symlink below the root are left out.
            var p: Path? = target
            while (p != null && p != rootReal) {
                if (Files.isSymbolicLink(p)) {
                    Timber.tag(TAG).w("Save backup ignores $target: symlink in path")
                    return@mapNotNull null
                }
                p = p.parent
            }
            if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) collect(root.id, rootReal, target) else null
        }
        // The same file listed twice must not become a duplicate zip entry.
        return ResolvedRoot(root.id, rootReal, wholeDir = false, files = files.distinctBy { it.relPath })
    }

    private fun collect(rootId: String, rootReal: Path, path: Path): Collected? = try {
        // Without following links, a symlink's attributes are not a regular file, so it is
        // skipped.
        val attrs = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        if (!attrs.isRegularFile) {
            null
        } else {
            Collected(
                rootId,
                rootReal.relativize(path).joinToString("/") { it.toString() },
                path,
                attrs.size(),
                attrs.lastModifiedTime().toMillis(),
            )
        }
    } catch (e: NoSuchFileException) {
        // Only a vanished file is tolerated. Any other IOException propagates and makes the backup
        // FAILED.
        null // vanished meanwhile - skipped, not an error
    }

    /**
     * The default visitFileFailed rethrows, so one unreadable entry fails the whole walk.
     */
    private fun walkRegularFiles(start: Path): List<Path> {
        val result = ArrayList<Path>()
        Files.walkFileTree(start, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile) result.add(file)
                return FileVisitResult.CONTINUE
            }
        })
        return result
    }

    /** SHA-1 over the resolved roots (id, path, whole-dir flag), then
     *  root/relPath+size+mtime per file, each group sorted. */
    private fun fingerprint(roots: List<ResolvedRoot>, files: List<Collected>): String {
        // Both groups are sorted, so the order of roots and files doesn't change the result. The
        // root path is included, so a moved root changes the fingerprint.
        val digest = MessageDigest.getInstance("SHA-1")
        val lines = roots.map { "root:${it.id}|${it.path}|${it.wholeDir}" }.sorted() +
            files.map { "${it.rootId}/${it.relPath}|${it.size}|${it.mtime}" }.sorted()
        for (line in lines) {
            digest.update(line.toByteArray(Charsets.UTF_8))
            digest.update('\n'.code.toByte())
        }
        // SHA-1 gives 20 bytes, which become 40 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // --- metadata ------------------------------------------------------------

    @Serializable
    private data class Sidecar(
        val version: Int,
        val provider: String,
        val gameId: String,
        val createdAt: Long,
        val kind: String,
        val fingerprint: String,
        val sizeBytes: Long,
        val fileCount: Int,
        val roots: List<SidecarRoot>,
    )

    @Serializable
    private data class SidecarRoot(
        val id: String,
        val absolutePath: String,
        val wholeDir: Boolean,
    )

    /** Pairs of (backup, sidecar), newest first. ZIPs without a sidecar and
     *  unreadable sidecars are ignored, as are sidecars of another version or
     *  that don't name this provider and game. */
    private fun readBackups(dir: File, providerTag: String, gameId: String): List<Pair<SaveBackup, Sidecar>> {
        /**
         * In-progress ".json.part" files don't end in ".json" and are never listed.
         */
        val sidecars = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return emptyList()
        val result = sidecars.mapNotNull { sidecarFile ->
            val zipFile = File(dir, sidecarFile.name.removeSuffix(".json") + ".zip")
            if (!zipFile.isFile) return@mapNotNull null
            val sidecar = try {
                json.decodeFromString(Sidecar.serializer(), sidecarFile.readText())
            } catch (e: Exception) {
                return@mapNotNull null
            }
            // A sidecar with an unknown kind is ignored rather than failing the whole listing.
            val kind = Kind.entries.firstOrNull { it.name == sidecar.kind }
                ?: return@mapNotNull null
            if (sidecar.version != META_VERSION || sidecar.provider != providerTag || sidecar.gameId != gameId) {
                return@mapNotNull null
            }
            SaveBackup(
                providerTag, gameId, zipFile,
                sidecar.createdAt, sidecar.sizeBytes, sidecar.fileCount, kind,
            ) to sidecar
        }
        /**
         * Sorting by file name breaks ties between equal createdAt values so the order is stable.
         */
        return result.sortedWith(CloudSaveBackupThenByDescendingComparator(CloudSaveBackupDescendingComparator()))
    }

    // --- helpers -------------------------------------------------------------

    private fun gameDir(context: Context, providerTag: String, gameId: String): File =
        File(File(context.filesDir, DIR_NAME), "${safe(providerTag)}_${safe(gameId)}")

    /**
     * Distinct ids can map to one folder, for example "a/b" and "a_b" to "a_b". readBackups
     * filters on the exact provider and gameId, so listing and pruning stay separate.
     */
    private fun safe(text: String): String =
        text.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private fun sidecarOf(zipFile: File): File =
        File(zipFile.parentFile, zipFile.name.removeSuffix(".zip") + ".json")

    /**
     * A new SimpleDateFormat is made per call because instances are not thread-safe. It uses the
     * local time zone; names only need to be unique, and ordering uses createdAt.
     */
    private fun stamp(millis: Long): String =
        SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date(millis))

    private const val DIR_NAME = "save_backups"
    private const val TAG = "SaveBackups"
}
