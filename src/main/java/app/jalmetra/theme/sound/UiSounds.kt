package app.jalmetra.theme.sound

import android.media.AudioAttributes
import android.media.SoundPool
import java.io.File
import timber.log.Timber

/**
 * Plays interface sounds from the active sound pack. [SoundPackManager] hands over the pack
 * folder, its manifest and the user's switch and volume through [configure]; with no pack
 * configured, or sounds switched off, or while a game runs ([setSuspended]), it stays silent.
 *
 * A sound resolves to the pack's files through [SteamSounds]. Files load into one [SoundPool]
 * on first use; a sample that is still loading plays once it is ready.
 */
object UiSounds {
    /** The pack's sound switch, as last configured. */
    @Volatile
    var enabled: Boolean = SoundSettings().enabled
        private set

    @Volatile private var volume: Float = SoundSettings().volume

    @Volatile private var suspended = false

    private val lock = Any()

    /** The configured pack; a new [scope] drops the loaded samples of the old one. */
    private var scope: String? = null
    private var packDir: File? = null
    private var manifest: SoundPackManifest? = null

    private var pool: SoundPool? = null

    /** Sample id per file path, for the current pool. */
    private val samples = HashMap<String, Int>()

    /** Samples whose load has completed. */
    private val loaded = HashSet<Int>()

    /** Samples asked to play before their load completed, with the volume to play at. */
    private val waiting = HashMap<Int, Float>()

    /**
     * Applies the active pack and the user's settings. [scope] names the pack revision: the same
     * scope keeps the loaded samples, another one (or none) releases them.
     */
    fun configure(
        scope: String?,
        packDir: File?,
        manifest: SoundPackManifest?,
        enabled: Boolean,
        volume: Float,
    ) {
        this.enabled = enabled
        // NaN is silence; anything else is held to 0..1.
        this.volume = if (volume.isNaN()) 0f else volume.coerceIn(0f, 1f)
        synchronized(lock) {
            if (scope != this.scope || packDir == null || manifest == null) releaseLocked()
            this.scope = scope
            this.packDir = packDir
            this.manifest = manifest
        }
    }

    /** While suspended (a game is running) nothing plays. */
    fun setSuspended(suspended: Boolean) {
        this.suspended = suspended
    }

    /** Plays [sound] unless sounds are off, suspended, or no pack is active. */
    fun play(sound: UiSound) {
        if (!enabled || suspended) return
        playResolved(sound)
    }

    /** Settings preview: plays [sound] from the active pack even while the switch is off. */
    fun preview(sound: UiSound) {
        playResolved(sound)
    }

    private fun playResolved(sound: UiSound) {
        synchronized(lock) {
            val dir = packDir ?: return
            val pack = manifest ?: return
            // The pack may offer several variants of one sound; one is picked at random.
            val file = SteamSounds.pick(SteamSounds.candidates(dir, pack, sound)) ?: return
            val soundPool = pool ?: newPool().also { pool = it }
            val gain = volume
            val sample = samples[file.path]
            if (sample == null) {
                val id = soundPool.load(file.path, 1)
                if (id == 0) {
                    Timber.w("UiSounds: could not load %s", file.path)
                    return
                }
                samples[file.path] = id
                waiting[id] = gain
            } else if (sample in loaded) {
                soundPool.play(sample, gain, gain, 1, 0, 1f)
            } else {
                waiting[sample] = gain
            }
        }
    }

    private fun newPool(): SoundPool {
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val created = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build()
        created.setOnLoadCompleteListener { soundPool, sampleId, status ->
            synchronized(lock) {
                // A pool released meanwhile belongs to an old pack; its callbacks are ignored.
                if (soundPool !== pool) return@synchronized
                val gain = waiting.remove(sampleId)
                if (status != 0) {
                    Timber.w("UiSounds: sample %d failed to load (%d)", sampleId, status)
                    samples.values.remove(sampleId)
                    return@synchronized
                }
                loaded.add(sampleId)
                // Whether to play was decided when the sound was asked for.
                if (gain != null) soundPool.play(sampleId, gain, gain, 1, 0, 1f)
            }
        }
        return created
    }

    private fun releaseLocked() {
        pool?.release()
        pool = null
        samples.clear()
        loaded.clear()
        waiting.clear()
    }
}
