/*
 * For Epic games, this undoes an earlier swap of the Epic Online Services SDK DLL. isSatisfied
 * reports pending work while cached replacement DLLs remain in the app's files directory, or while
 * any EOSSDK-Win64-Shipping.dll.gn-orig backup sits under the game's install directory. install
 * then deletes the cached files and, for each backup, calls restore. restore reads the current
 * DLL's product version and copies the backup back only when that version is unreadable or is a
 * replacement version. Backups are deleted in every case, so the next check finds nothing, and
 * failures are logged without stopping the launch.
 */
package app.jalmetra.utils.launchdependencies

import android.content.Context
import app.jalmetra.data.GameSource
import app.jalmetra.service.epic.EpicService
import com.caltania.container.Container
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import timber.log.Timber

object EpicSdkRestoreDependency : LaunchDependency {
    /**
     * The four parts come from two 32-bit version words, each split into 16-bit halves; toString
     * gives, for example, 1.19.2.1.
     */
    data class SdkVersion(
        val major: Int,
        val minor: Int,
        val patch: Int,
        private val build: Int,
    ) {
        override fun toString(): String = "$major.$minor.$patch.$build"
    }

    /**
     * cachedFiles looks up each name in context.filesDir, along with a .gn-tmp sibling of each.
     */
    private val cachedReplacementFiles =
        listOf(
            "eossdk-win64-shipping-1.19.2.1.dll",
            "eossdk-win64-shipping-1.13.1.dll",
        )

    /**
     * Only major, minor and patch are compared, so a 1.13.1 DLL matches whatever its build number.
     */
    private val replacementVersions =
        listOf(
            Triple(1, 19, 2),
            Triple(1, 13, 1),
        )

    override fun appliesTo(
        container: Container,
        gameSource: GameSource,
        gameId: Int,
    ): Boolean = gameSource == GameSource.EPIC

    override fun isSatisfied(
        context: Context,
        container: Container,
        gameSource: GameSource,
        gameId: Int,
    ): Boolean {
        // Leftover cached files make this unsatisfied regardless of backups.
        if (cachedFiles(context).any { it.exists() }) return false
        // With no usable install root the backup list is empty, so the dependency counts as
        // satisfied.
        return sdkBackups(installRoot(gameId)).isEmpty()
    }

    override fun getLoadingMessage(
        context: Context,
        container: Container,
        gameSource: GameSource,
        gameId: Int,
    ): String = "Restoring Epic Online Services SDK"

    override suspend fun install(
        context: Context,
        container: Container,
        callbacks: LaunchDependencyCallbacks,
        source: GameSource,
        gameId: Int,
    ) {
        try {
            withContext(Dispatchers.IO) {
                // Drop the cached replacement DLLs
                cachedFiles(context).forEach { it.delete() }

                // Put the original SDK DLLs back from their backups
                sdkBackups(installRoot(gameId)).forEach { backup ->
                    restore(File(backup.parentFile, backup.name.removeSuffix(".gn-orig")))
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged and not rethrown, including the IOException from replaceFile,
            // so the game still launches.
            Timber.tag("EpicSdkRestore").w(e, "EOS SDK restore failed for gameId=%d, launching anyway", gameId)
        }
    }

    internal fun restore(dll: File) {
        val backup = File(dll.parentFile, dll.name + ".gn-orig")
        // A missing DLL gives a null version, which lets the backup be copied into place.
        val version = if (dll.exists()) readProductVersion(dll) else null

        // Only overwrite when the current DLL is unreadable or one of the replacement versions
        if (version == null || isReplacementVersion(version)) {
            replaceFile(backup, dll)
            Timber.tag("EpicSdkRestore").i("Restored ${dll.absolutePath} (${readProductVersion(dll)}), was $version")
        }
        // The backup is deleted even when a non-replacement DLL was kept; otherwise sdkBackups
        // would find it again on every check.
        backup.delete()
    }

    private fun isReplacementVersion(version: SdkVersion) = replacementVersions.any { (major, minor, patch) ->
        version.major == major && version.minor == minor && version.patch == patch
    }

    private fun cachedFiles(context: Context) =
        cachedReplacementFiles.flatMap {
            listOf(File(context.filesDir, it), File(context.filesDir, "$it.gn-tmp"))
        }

    private fun replaceFile(
        source: File,
        target: File,
    ) {
        // Copying into a .gn-tmp sibling and then renaming keeps a partial copy from appearing
        // under the DLL's name. If the rename fails, the temp file is removed and an error is
        // thrown.
        val temp = File(target.parentFile, target.name + ".gn-tmp")
        source.copyTo(temp, overwrite = true)
        if (!temp.renameTo(target)) {
            temp.delete()
            throw IOException("Could not replace ${target.absolutePath}")
        }
    }

    /**
     * This blocks on the service lookup and yields null when there is no service, game or path, or
     * when the path is empty or not a directory.
     */
    private fun installRoot(gameId: Int) =
        runBlocking {
            EpicService.getInstance()
                ?.epicManager
                ?.getGameById(gameId)
                ?.installPath
        }
            ?.takeIf(String::isNotEmpty)
            ?.let(::File)
            ?.takeIf(File::isDirectory)

    /**
     * The file name match ignores case and searches at most six levels below the root.
     */
    private fun sdkBackups(root: File?) =
        root?.walkTopDown()
            ?.maxDepth(6)
            ?.filter { it.isFile && it.name.equals("EOSSDK-Win64-Shipping.dll.gn-orig", ignoreCase = true) }
            ?.toList()
            .orEmpty()

    // Read the Win32 VS_FIXEDFILEINFO product version from the PE resource block.
    internal fun readProductVersion(file: File): SdkVersion? {
        // The version fields are read at fixed offsets after this four-byte marker.
        val signature = byteArrayOf(0xBD.toByte(), 0x04, 0xEF.toByte(), 0xFE.toByte())
        try {
            RandomAccessFile(file, "r").use { raf ->
                val length = raf.length()
                val buf = ByteArray(1024 * 1024)
                var carry = ByteArray(0)
                var position = 0L

                while (position < length) {
                    raf.seek(position)
                    val read = raf.read(buf)
                    if (read <= 0) break

                    // carry holds the last three bytes of the previous window, so a marker split
                    // across two 1 MiB reads is still found.
                    val window = carry + buf.copyOf(read)
                    val match = window.indexOf(signature)
                    if (match >= 0) {
                        // For example, if position is 1048576, carry is 3 bytes and match is 1,
                        // the marker starts at 1048574 in the file.
                        val fileOffset = position - carry.size + match
                        // The 24-byte block ending at the product version must fit inside the
                        // file.
                        if (fileOffset + 24 > length) return null
                        raf.seek(fileOffset)
                        val block = ByteArray(24)
                        raf.readFully(block)
                        val meta = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
                        // The high half of each word is major or patch and the low half is minor
                        // or build; productMs 0x00010013 gives 1.19.
                        val productMs = meta.getInt(16)
                        val productLs = meta.getInt(20)
                        return SdkVersion(
                            productMs ushr 16,
                            productMs and 0xFFFF,
                            productLs ushr 16,
                            productLs and 0xFFFF,
                        )
                    }

                    carry = window.copyOfRange(maxOf(0, window.size - 3), window.size)
                    position += read
                }
            }
        } catch (e: Exception) {
            Timber.tag("EpicSdkRestore").w(e, "Could not read version of ${file.absolutePath}")
            return null
        }
        return null
    }

    /**
     * This is a linear scan that returns the first match, or -1 when the pattern is empty or
     * longer than the array.
     */
    private fun ByteArray.indexOf(pattern: ByteArray): Int {
        if (pattern.isEmpty() || size < pattern.size) return -1
        for (position in 0..size - pattern.size) {
            if (pattern.indices.all { this[position + it] == pattern[it] }) return position
        }
        return -1
    }
}
