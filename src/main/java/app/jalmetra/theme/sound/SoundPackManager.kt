package app.jalmetra.theme.sound

import android.content.Context
import android.net.Uri
import app.jalmetra.theme.StoreTheme
import app.jalmetra.theme.ThemeStoreClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.copyRecursively
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.use
import kotlin.io.writeText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Manages installed sound packs and their settings. Sound effects are played
 * through [UiSounds], menu music through [MenuMusic]; both are reconfigured
 * whenever the registry or the settings change.
 *
 * Every call awaits the registry load first. Setting changes are persisted and
 * published under the same lock.
 *
 * File layout:
 *  * `files/soundpacks/<pack-id>/` — extracted pack folders
 *  * `files/soundpacks/state.json` — settings + store origins
 */
object SoundPackManager {

    private lateinit var appContext: Context
    /**
     * Reading root before init throws, because appContext is lateinit.
     */
    private val root: File get() = File(appContext.filesDir, "soundpacks")
    private fun packDir(id: String): File = File(root, id)

    /** Set once by [init]; later calls to [init] are no-ops. */
    private val started = AtomicBoolean(false)

    /** Completed once the registry has been loaded from disk. */
    private val ready = CompletableDeferred<Unit>()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    /** Installed packs (folder metadata). */
    private val _packs = MutableStateFlow<List<InstalledSoundPack>>(emptyList())
    val packs: StateFlow<List<InstalledSoundPack>> = _packs.asStateFlow()

    private val _settings = MutableStateFlow(SoundSettings())
    val settings: StateFlow<SoundSettings> = _settings.asStateFlow()

    /** Live registry — written only while holding [mutex]. */
    private val installed = HashMap<String, Pack>()

    /** Store origins of installed packs. */
    private val origins = HashMap<String, SoundPackOrigin>()

    /** Current settings — written only while holding [mutex]. */
    private var current = SoundSettings()

    /**
     * Load the persisted registry in the background and publish it.
     * Idempotent; completing the load lets every waiting call proceed.
     */
    fun init(context: Context) {
        // Only the first caller sets appContext and starts the load.
        if (!started.compareAndSet(false, true)) return
        appContext = context.applicationContext
        scope.launch {
            try {
                if (root.isDirectory) {
                    mutex.withLock {
                        loadLocked()
                        publishLocked()
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "SoundPackManager: load failed")
            } finally {
                // Completes even when the load throws or the folder is missing, so waiting calls
                // proceed with an empty registry instead of hanging.
                ready.complete(Unit)
            }
        }
    }

    /**
     * Run [block] for an API call on IO and wrap the outcome in a `Result`,
     * passing `CancellationException` through untouched. Every call first
     * awaits [ready], since the registry load may still be in progress.
     */
    private suspend fun <T> op(
        name: String,
        block: suspend () -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        // Fails at once instead of awaiting ready, which only init completes; without this check a
        // call made before init would suspend forever.
        if (!started.get()) return@withContext Result.failure(IllegalStateException("SoundPackManager.init was not called"))
        try {
            ready.await()
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Timber.w(t, "SoundPackManager: $name failed")
            Result.failure(t)
        }
    }

    /**
     * Mutate the settings under the lock, persist, and publish + apply only when
     * something actually changed — so a UI re-tapping the same value doesn't
     * churn the disk or the playback state.
     */
    private suspend fun editSettings(name: String, change: (SoundSettings) -> SoundSettings) {
        op(name) {
            mutex.withLock {
                val next = change(current)
                // Equal settings skip the save and publish, so repeated taps cost nothing.
                if (next != current) {
                    current = next
                    saveLocked()
                    publishLocked()
                }
            }
        }
    }

    suspend fun importZip(uri: Uri) = op("importZip") {
        // nanoTime keeps the staged files of overlapping imports apart.
        val staged = File(appContext.cacheDir, "soundpack-import-${System.nanoTime()}.zip")
        try {
            (appContext.contentResolver.openInputStream(uri)
                ?: throw IOException("Cannot read the selected file"))
                .use { input -> copyCapped(input, staged, 100L * 1024 * 1024) }
            installZip(staged, SoundPackOrigin())
        } finally {
            staged.delete()
        }
    }

    suspend fun delete(id: String) {
        op("delete") {
            mutex.withLock {
                // A no-op only when neither a registry entry nor a folder exists; a folder that
                // never loaded into the registry is still removed.
                if (installed.remove(id) == null && !packDir(id).exists()) return@withLock

                origins.remove(id)
                // Clear whichever slot pointed at the removed pack.
                current = current.copy(
                    activePackId = current.activePackId?.takeIf { it != id },
                    activeMusicPackId = current.activeMusicPackId?.takeIf { it != id },
                )
                // State is saved and both players are reconfigured away from the pack before its
                // files are deleted.
                saveLocked()
                publishLocked()
                packDir(id).deleteRecursively()
            }
        }
    }

    internal suspend fun installZip(staged: File, origin: SoundPackOrigin): InstalledSoundPack {
        // Validate + unpack outside the lock, into a per-attempt temp dir in
        // the store root (same filesystem, so the final move is a rename).
        val tmpDir = File(File(root, ".tmp"), System.nanoTime().toString()).also { it.mkdirs() }
        try {
            // This local ready is the unpacked folder and hides the ready deferred inside this
            // method.
            val ready = SoundPackFiles.unpack(staged, tmpDir)
            val manifest = SoundPackFiles.validate(ready)

            return mutex.withLock {
                // The id comes from the manifest name, so installing a pack whose name maps to an
                // existing id replaces that pack.
                val id = SoundPackFiles.packId(manifest.name)
                val target = packDir(id)
                if (target.exists()) target.deleteRecursively() // reinstall/store update: full replace, no stale files
                target.parentFile?.mkdirs()
                // If the rename fails, the files are copied instead; the leftover unpacked copy
                // goes with tmpDir in the finally block.
                if (!ready.renameTo(target)) {
                    ready.copyRecursively(target, overwrite = true)
                }

                // A fresh revision makes the scope string change, e.g. "rain@1200" becomes
                // "rain@5300", so players reload even when the id is unchanged.
                val pack = Pack(manifest, SteamSounds.soundCount(target, manifest), System.nanoTime())
                installed[id] = pack
                // An origin without a storeId drops any earlier store origin for this id.
                if (origin.storeId != null) {
                    origins[id] = origin
                } else {
                    origins.remove(id)
                }
                // First music pack claims the music slot, first sound pack the
                // sound slot.
                if (manifest.music && current.activeMusicPackId == null) {
                    current = current.copy(activeMusicPackId = id)
                }
                if (!manifest.music && current.activePackId == null) {
                    current = current.copy(activePackId = id)
                }
                saveLocked()
                publishLocked()
                toInstalled(id, pack)
            }
        } finally {
            tmpDir.deleteRecursively()
        }
    }

    /** [UiSounds]' master switch. */
    suspend fun setEnabled(value: Boolean) = editSettings("setEnabled") { it.copy(enabled = value) }

    suspend fun setVolume(value: Float) =
        editSettings("setVolume") { it.copy(volume = SoundState.clampVolume(value)) }

    /**
     * Active sound pack (`null` = built-in default). Only SOUND packs can claim
     * this slot; a music pack is ignored here.
     */
    suspend fun setActivePack(id: String?) = editSettings("setActivePack") { s ->
        when (id) {
            // Null is always accepted; an unknown id or a music pack returns s unchanged, so
            // editSettings writes nothing.
            null -> s.copy(activePackId = null)
            else -> installed[id]?.manifest?.takeUnless { it.music }
                ?.let { s.copy(activePackId = id) } ?: s
        }
    }

    /** [MenuMusic]'s master switch. */
    suspend fun setMusicEnabled(value: Boolean) =
        editSettings("setMusicEnabled") { it.copy(musicEnabled = value) }

    suspend fun setMusicVolume(value: Float) =
        editSettings("setMusicVolume") { it.copy(musicVolume = SoundState.clampVolume(value)) }

    /**
     * Active music pack (`null` = none). Only MUSIC packs can claim this slot.
     */
    suspend fun setActiveMusicPack(id: String?) = editSettings("setActiveMusicPack") { s ->
        when (id) {
            null -> s.copy(activeMusicPackId = null)
            else -> installed[id]?.manifest?.takeIf { it.music }
                ?.let { s.copy(activeMusicPackId = id) } ?: s
        }
    }

    suspend fun storeList(query: String?, page: Int) = op("storeList") {
        ThemeStoreClient.list(query.orEmpty(), page, "AUDIO")
    }

    /** Download the store package and install it. */
    suspend fun installFromStore(theme: StoreTheme) = op("installFromStore") {
        val blobId = theme.downloadBlobId
            ?: throw IOException("Pack ${theme.name} has no download")
        val staged = File(appContext.cacheDir, "soundpack-store-${System.nanoTime()}.zip")
        try {
            ThemeStoreClient.downloadBlob(blobId, staged)
            installZip(staged, SoundPackOrigin(theme.id, theme.version))
        } finally {
            staged.delete()
        }
    }

    /** Tell [MenuMusic] whether the UI is in the foreground. */
    fun setUiForeground(foreground: Boolean) = MenuMusic.setForeground(foreground)

    /**
     * A game started or finished: suspends [UiSounds] while running and
     * informs [MenuMusic].
     */
    fun setGameRunning(running: Boolean) {
        // UiSounds is suspended while a game runs, and MenuMusic is told of the change.
        UiSounds.setSuspended(running)
        MenuMusic.setGameRunning(running)
    }

    /** Settings screen: play one sound as a preview. */
    fun preview(sound: UiSound) = UiSounds.preview(sound)

    private fun toInstalled(id: String, pack: Pack) = InstalledSoundPack(
        id = id,
        name = pack.manifest.name,
        author = pack.manifest.author,
        version = pack.manifest.version,
        description = pack.manifest.description,
        isMusic = pack.manifest.music,
        soundCount = pack.soundCount,
    )

    /**
     * Push the registry + settings into the public flows and apply the active
     * packs to [UiSounds] and [MenuMusic]. Call with [mutex] held.
     */
    private fun publishLocked() {
        // Sorted by name, ignoring case, because HashMap iteration order is unspecified.
        _packs.value = installed.map { (id, pack) -> toInstalled(id, pack) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        _settings.value = current
        // The sound scope follows the active pack's revision, so a reinstall
        // of the active pack reloads it.
        val activeId = current.activePackId
        // An active id that isn't in the registry resolves to null, so UiSounds gets no scope,
        // folder or manifest.
        val active = activeId?.let { installed[it]?.let { pack -> activeId to pack } }
        val activeScope = active?.let { (id, pack) -> "$id@${pack.revision}" }
        val activeDir = active?.let { (id, _) -> packDir(id) }
        UiSounds.configure(
            scope = activeScope,
            packDir = activeDir,
            manifest = active?.second?.manifest,
            enabled = current.enabled,
            volume = current.volume,
        )
        // The music scope likewise follows the music pack's revision.
        val musicId = current.activeMusicPackId
        val music = musicId?.let { installed[it]?.let { pack -> musicId to pack } }
        MenuMusic.configure(
            context = appContext,
            key = music?.let { (id, pack) -> "$id@${pack.revision}" },
            dir = music?.let { (id, _) -> packDir(id) },
            manifest = music?.second?.manifest,
            enabled = current.musicEnabled,
            volume = current.musicVolume,
        )
    }

    /**
     * Rebuild the registry from disk (pack folders + state). Call with [mutex] held.
     * A pack folder whose manifest can't be loaded is skipped.
     */
    private fun loadLocked() {
        root.mkdirs()
        // Folders left by installs that never finished are removed here; dot-prefixed folders are
        // also skipped below.
        File(root, ".tmp").deleteRecursively() // interrupted installs

        val state = SoundState.parse(
            try {
                // A missing or unreadable state file is passed to parse as null.
                File(root, "state.json").takeIf { it.isFile }?.readText()
            } catch (e: IOException) {
                Timber.w(e, "SoundPackManager: state unreadable")
                null
            },
        )

        installed.clear()
        origins.clear()
        root.listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith(".") }
            ?.forEach { dir ->
                try {
                    val manifest = SoundPackManifest.load(dir)
                    // Loaded packs take the folder's lastModified as their revision, while
                    // installs use nanoTime; the revision only needs to change between installs.
                    installed[dir.name] = Pack(manifest, SteamSounds.soundCount(dir, manifest), dir.lastModified())
                } catch (e: Exception) {
                    Timber.w(e, "SoundPackManager: skipping pack folder ${dir.name}")
                }
            }

        // Origins only for packs that are really there.
        state.origins.forEach { (id, origin) -> if (id in installed) origins[id] = origin }

        // Dangling active refs (pack gone, or the wrong type for the slot)
        // fall back to each slot's default.
        val restored = state.settings
        // Comparing with == false also rejects a missing pack, whose manifest lookup yields null.
        val activeId = restored.activePackId?.takeIf { installed[it]?.manifest?.music == false }
        val activeMusicId = restored.activeMusicPackId?.takeIf { installed[it]?.manifest?.music == true }
        current = restored.copy(activePackId = activeId, activeMusicPackId = activeMusicId)
    }

    /** Persist the current settings via a temp file + rename. Call with [mutex] held. */
    private fun saveLocked() {
        // toMap hands the serializer a snapshot rather than the live map.
        val json = SoundState(current, origins.toMap()).toJson()
        root.mkdirs()
        val file = File(root, "state.json")
        val tmp = File(root, "state.json.tmp")
        tmp.writeText(json)
        // The direct write in the fallback is not atomic, so an interruption there can leave
        // state.json partly written.
        if (!tmp.renameTo(file)) {
            // Rename failed; fall back to writing the file directly.
            file.writeText(json)
            tmp.delete()
        }
    }

    private fun copyCapped(input: InputStream, dest: File, limit: Long) {
        FileOutputStream(dest).use { output ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Checked before writing, so the chunk that crosses the limit is never written;
                // with a limit of 104857600 the message reads "100 MB".
                if (total > limit) throw IOException("File is larger than ${limit / (1024 * 1024)} MB")
                output.write(buffer, 0, read)
            }
        }
    }

    /**
     * Runtime entry per pack. `revision` changes on every (re)install and feeds
     * the pack scope of [UiSounds] / [MenuMusic], so a reinstalled active pack
     * is reloaded.
     */
    private class Pack(
        val manifest: SoundPackManifest,
        val soundCount: Int,
        val revision: Long,
    )
}
