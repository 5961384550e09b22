package app.jalmetra.audio

import android.content.Context
import android.util.Log
import com.caltania.container.Container
import com.caltania.core.TarCompressorUtils
import com.caltania.core.WineInfo
import com.caltania.xenvironment.ImageFs
import java.io.File
import java.io.FileNotFoundException

/**
 * Installs JalmeTra's ALSA output plugin into the imagefs, so a Wine process can open an ALSA
 * `jalmetra` PCM.
 *
 * The plugin (`libasound_module_pcm_jalmetra.so`) and its configuration fragment
 * ([GUEST_CONFIG]) ship prebuilt in the `jalmetra-audio-guest.tzst` asset. The fragment names
 * the `.so` and declares the PCM, so both files are installed together.
 *
 * [configPath] appends our fragment to ALSA's own `alsa.conf` rather than replacing it, so
 * `pcm.default` and every other device stay defined.
 *
 * Everything here is best-effort and idempotent: a missing asset or a copy that fails is logged
 * and reported as false instead of being thrown.
 */
object JalmeTraAudio {
    private const val TAG = "JalmeTraAudio"

    /** The app asset holding the plugin and its config. */
    private const val ALSA_ASSET = "jalmetra-audio-guest.tzst"

    /** The loadable `.so` inside the bundle, under the guest-side `alsa-lib` directory. */
    private const val PLUGIN = "libasound_module_pcm_jalmetra.so"

    /**
     * The ALSA configuration fragment, shipped in the same bundle as the plugin and installed to
     * `usr/share/alsa/`.
     */
    private const val GUEST_CONFIG = "jalmetra.conf"

    /**
     * The `ALSA_CONFIG_PATH` to put on Wine's environment: ALSA's own `alsa.conf` followed by our
     * fragment, both inside the imagefs.
     */
    @JvmStatic
    fun configPath(context: Context): String {
        val root = ImageFs.find(context).rootDir.path
        // The paths are a colon-separated list read in order, so ALSA's own alsa.conf loads first
        // and the fragment is added on top of its definitions instead of replacing them.
        return "$root/usr/share/alsa/alsa.conf:$root/usr/share/alsa/jalmetra.conf"
    }

    /**
     * Unpacks the app-bundled [ALSA_ASSET] (the plugin and its config) into Wine's lib dir.
     * Returns true if the extraction succeeded.
     */
    @JvmStatic
    fun ensurePayload(context: Context): Boolean {
        val guestLibDir = guestDir(context)
        val ok = TarCompressorUtils.extract(
            TarCompressorUtils.Type.ZSTD,
            context.assets,
            ALSA_ASSET,
            guestLibDir,
        )
        if (!ok) {
            Log.w(TAG, "could not unpack $ALSA_ASSET into ${guestLibDir.path}")
            return false
        }
        return true
    }

    /**
     * Makes the `jalmetra` PCM loadable by this Wine build: unpacks the bundle, copies the `.so`
     * into the imagefs' `alsa-lib` directory, and installs the ALSA config that names that `.so`
     * and declares the PCM. Safe to call repeatedly; the copy only rewrites when the content
     * differs. Returns true if both files were installed.
     */
    @JvmStatic
    fun install(context: Context, container: Container, wineInfo: WineInfo): Boolean {
        // The asset is unpacked again on every call, so the source files below are always the ones
        // bundled with this app.
        if (!ensurePayload(context)) return false

        val imageFs = ImageFs.find(context)
        val guestLibDir = guestDir(context)
        val source = File(File(guestLibDir, "alsa-lib"), PLUGIN)
        if (!source.isFile) {
            Log.w(TAG, "no alsa-lib/$PLUGIN in ${guestLibDir.path}; there would be no sink")
            return false
        }
        val config = File(guestLibDir, GUEST_CONFIG)
        if (!config.isFile) {
            Log.w(TAG, "no $GUEST_CONFIG in ${guestLibDir.path}; the sink would not be selectable")
            return false
        }

        return try {
            // The plugin is copied before the config. If this copy throws, the config that names
            // the `.so` is never installed, so no PCM points at a missing plugin.
            copyInto(source, File(File(imageFs.rootDir, "usr/lib/alsa-lib"), PLUGIN))
            copyInto(config, File(File(imageFs.rootDir, "usr/share/alsa"), GUEST_CONFIG))
            Log.d(TAG, "installed the ALSA plugin; ALSA_CONFIG_PATH=${configPath(context)}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "could not install the ALSA plugin into ${imageFs.rootDir}", e)
            false
        }
    }

    /**
     * Removes what [install] copied in. Both files are deleted: the plugin alone no longer defines
     * a device.
     */
    @JvmStatic
    fun uninstall(context: Context) {
        val imageFs = ImageFs.find(context)
        val plugin = File(File(imageFs.rootDir, "usr/lib/alsa-lib"), PLUGIN)
        val config = File(File(imageFs.rootDir, "usr/share/alsa"), GUEST_CONFIG)
        // Both deletes run as separate statements, so a missing plugin does not stop the config
        // from being removed. Deleting a file that is already absent just returns false.
        val pluginRemoved = plugin.delete()
        val configRemoved = config.delete()
        if (pluginRemoved || configRemoved) Log.d(TAG, "removed the ALSA plugin and ${config.path}")
    }

    @Throws(FileNotFoundException::class)
    private fun copyInto(source: File, target: File) {
        // Unchanged targets are left alone, which keeps repeated installs from rewriting the
        // imagefs.
        if (target.isFile && sameContent(source, target)) return
        target.parentFile?.mkdirs()
        source.inputStream().use { input -> target.outputStream().use { output -> input.copyTo(output) } }
        // Passing false for ownerOnly grants execute and read to every user, not just the app's
        // own uid.
        target.setExecutable(true, false)
        target.setReadable(true, false)
    }

    private fun sameContent(a: File, b: File): Boolean {
        // Files with different lengths cannot match, so the byte comparison is skipped.
        if (a.length() != b.length()) return false
        return try {
            a.inputStream().use { ai ->
                b.inputStream().use { bi ->
                    val ab = ByteArray(8192)
                    val bb = ByteArray(8192)
                    var same = true
                    var n: Int
                    // Read both files chunk by chunk until either end is reached or a chunk differs.
                    do {
                        if (!same) break
                        n = ai.read(ab)
                        val m = bi.read(bb)
                        // Each pair of reads must return the same count. A read of -1 on both
                        // streams means both ended together. A short read on only one stream
                        // counts as a difference, which only causes an extra copy.
                        same = n == m && (n <= 0 || ab.copyOf(n).contentEquals(bb.copyOf(m)))
                    } while (n > 0)
                    same
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not compare ${a.path} with ${b.path}", e)
            // A failed comparison counts as "different", so the caller copies the file again.
            false
        }
    }

    // Wine's lib dir, where the guest bundle is unpacked.
    private fun guestDir(context: Context): File =
        File(ImageFs.find(context).winePath + "/lib/wine")
}
