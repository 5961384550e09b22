package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.ui.screen.support.SupportSuggestionApplier
import app.jalmetra.ui.screen.support.WineRegistryText
import app.jalmetra.utils.ContainerUtils
import com.caltania.container.Container
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Undoes recorded optimize levers one by one, newest first. A file lever is restored wholesale
 * only while the file still holds what the lever wrote; otherwise only the recorded keys are undone.
 */
object OptimizeReverter {

    /**
     * Reverts every recorded lever, newest first.
     * Best-effort: a lever that errors is logged and skipped, and the result is false once the
     * rest have been tried.
     *
     * Container levers need [context]; without it they fail.
     */
    suspend fun revertLevers(
        context: Context?,
        container: Container,
        levers: List<JSONObject>,
    ): Boolean = withContext(Dispatchers.IO + NonCancellable) {
        var ok = true
        // Newest first, so when two levers touched the same setting, the oldest recorded prior is
        // the value left in place.
        for (lever in levers.asReversed()) {
            try {
                when (lever.optString("type")) {
                    "registry" -> revertRegistry(container, lever)
                    "container" -> {
                        // error() throws IllegalStateException, which the catch below logs, so a
                        // missing context only marks this lever failed.
                        val ctx = context ?: error("no context for a container revert")
                        revertContainer(ctx, container, lever)
                    }
                    "drirc" -> revertDrirc(lever)
                    "power_cap" -> revertPowerCap(container, lever)
                    "engine_file" -> revertFile(lever)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is never counted as a failed lever.
                throw e
            } catch (e: Exception) {
                Timber.tag("Optimize").e(e, "Reverting a ${lever.optString("type")} lever failed")
                ok = false // keep reverting the others
            }
        }
        ok
    }

    internal fun revertFile(lever: JSONObject) {
        val file = File(lever.getString("path"))
        // Make a read-only file writable for the restore, and make it read-only again
        // afterwards if it was not writable before.
        if (file.isFile && !file.canWrite()) file.setWritable(true)
        try {
            restoreFile(lever, file)
        } finally {
            // was_writable defaults to true, so a lever without it leaves the file writable.
            // setWritable(false, false) clears write permission for everyone, not only the owner.
            if (file.isFile && !lever.optBoolean("was_writable", true)) {
                file.setWritable(false, false)
            }
        }
    }

    private fun restoreFile(lever: JSONObject, file: File) {
        val existed = lever.optBoolean("existed", true)
        val backup = lever.optStringOrNull("backup")?.let(::File)?.takeIf { it.isFile }

        if (!file.exists()) {
            // A missing file is only brought back if it existed before and a backup is there.
            if (existed && backup != null) OptimizeFiles.atomicWrite(file, backup.readBytes())
            return
        }

        val bytes = file.readBytes()
        // A hash match restores wholesale only when the lever created the file or a backup exists.
        // A matching file that existed without a backup falls through to the per-key undo below.
        if (OptimizeFiles.sha256(bytes) == lever.optString("sha_after")) {
            // It still holds exactly what we wrote: restore wholesale.
            if (!existed) {
                file.delete()
                return
            }
            if (backup != null) {
                OptimizeFiles.atomicWrite(file, backup.readBytes())
                return
            }
        }

        // Undo ONLY the specific keys we set; any other content stays.
        val format = ConfigFormats.forName(lever.optString("format"))
            ?: error("unknown format")
        // The charset found here is reused to encode the result, so the rewrite keeps the file's
        // encoding.
        val charset = TextCodecs.codecFor(bytes, lever.optString("encoding", "default"))
        var doc = TextCodecs.decode(bytes, charset)

        val keys = lever.optJSONArray("keys").objects() // JSON null prior = the key was missing
        val ops = keys.map {
            // Only a missing or JSON-null prior deletes the key. A prior that is present and
            // non-null but not returned as a string is set as an empty value. INI priors pass
            // through IniFormat.bare before being set.
            val prior = (it.optStringOrNull("prior")
                ?: if (it.has("prior") && !it.isNull("prior")) "" else null)?.let { v ->
                if (format == IniFormat) IniFormat.bare(v) else v
            }
            FileOp(if (prior == null) "delete" else "set", it.optString("section"), it.getString("key"), prior)
        }
        doc = format.apply(doc, ops)

        // Remove the sections we created, if they are now empty.
        val createdSections = keys.filter { it.optBoolean("created_section", false) }
            .map { it.optString("section") }.distinct()
        for (section in createdSections) doc = IniFormat.removeEmptySection(doc, section)

        // For a file this lever created that now has no entries, non-INI files are deleted. INI
        // files are deleted only when no section headers remain; otherwise they are written so the
        // surviving headers stay.
        if (!existed && format.entries(doc).isEmpty()) {
            if (format != IniFormat) file.delete()
            else if (IniFormat.parse(doc, false)!!.headers.isEmpty()) file.delete()
            else OptimizeFiles.atomicWrite(file, TextCodecs.encode(doc, charset))
        } else {
            OptimizeFiles.atomicWrite(file, TextCodecs.encode(doc, charset))
        }
    }

    private fun revertDrirc(lever: JSONObject) {
        val file = File(lever.getString("path"))
        val existed = lever.optBoolean("existed", true)
        val backup = lever.optStringOrNull("backup")?.let(::File)?.takeIf { it.isFile }

        if (!file.exists()) {
            // Same rule as restoreFile.
            if (existed && backup != null) OptimizeFiles.atomicWrite(file, backup.readBytes())
            return
        }

        val bytes = file.readBytes()

        if (OptimizeFiles.sha256(bytes) == lever.optString("sha_after")) {
            // Untouched since the lever wrote it: restore wholesale.
            if (!existed) {
                file.delete()
                return
            }
            if (backup != null) {
                OptimizeFiles.atomicWrite(file, backup.readBytes())
                return
            }
        }

        // Undo ONLY the specific keys we set; every other option and section stays.
        val keys = lever.optJSONArray("keys").objects() // JSON null prior = the key was missing
        val entries = keys.map {
            // isNull is also true when "prior" is absent, so a missing prior removes the option.
            it.getString("name") to (if (it.isNull("prior")) null else it.optString("prior"))
        }
        val merged = Driconf.merge(String(bytes, Charsets.UTF_8), lever.optStringOrNull("executable"), entries)

        // If WE created the file and it now holds no application blocks, drop it.
        if (!existed && Driconf.applicationCount(merged.text) == 0) {
            file.delete()
        } else {
            OptimizeFiles.atomicWrite(file, merged.text.toByteArray(Charsets.UTF_8))
        }
    }

    // Puts back the recorded prior power cap value.
    internal fun revertPowerCap(container: Container, lever: JSONObject) {
        container.putExtra("optimizePowerCap", lever.optStringOrNull("prior"))
        container.saveData()
    }

    private fun revertRegistry(container: Container, lever: JSONObject) {
        // No hive file: nothing to restore.
        val hive = OptimizeFiles.userHive(container)
        if (!hive.isFile) return
        val prior = lever.optJSONArray("values").objects().map { v ->
            WineRegistryText.Prior(
                v.getString("name"),
                v.optJSONArray("prior")?.let { a -> (0 until a.length()).map { a.getString(it) } },
            )
        }
        val doc = OptimizeFiles.readHive(hive)
        OptimizeFiles.writeHive(
            hive,
            WineRegistryText.restore(
                doc,
                lever.getString("key"),
                lever.optBoolean("section_existed", true),
                prior,
                System.currentTimeMillis(),
            ),
        )
    }

    private suspend fun revertContainer(context: Context, container: Container, lever: JSONObject) {
        val before = lever.optJSONArray("before").objects()
        // Apply all replayable settings in one go.
        val edits = before.mapNotNull { b ->
            when (val key = b.optString("key")) {
                // These are restored directly on the container, below.
                "fpsLimit", "screenSize" -> null
                in OptimizeApplier.EXTRA_KEYS -> null
                else -> OptimizeApplier.editFor(key, if (b.isNull("value")) null else b.optString("value"))
            }
        }
        if (edits.isNotEmpty()) {
            val result = SupportSuggestionApplier.applyEdits(
                context,
                container,
                ContainerUtils.toContainerData(container),
                edits,
                { _, _ -> },
                {},
                "optimize_restored",
            )
            // A failed apply throws, so the direct extras below are skipped and the lever counts
            // as failed.
            check(result == SupportSuggestionApplier.Result.Done) { "container restore failed: $result" }
        }
        var dirty = false
        for (b in before) {
            when (val key = b.optString("key")) {
                "fpsLimit" -> {
                    // Empty recorded strings become null rather than being stored as empty extras.
                    container.putExtra("fpsLimiterEnabled", b.optString("enabled").ifEmpty { null })
                    container.putExtra("fpsLimiterTarget", b.optString("target").ifEmpty { null })
                    dirty = true
                }
                "screenSize" -> {
                    // A null size leaves the screen size alone, but the container is still saved.
                    b.optStringOrNull("value")?.let { container.setScreenSize(it) }
                    dirty = true
                }
                in OptimizeApplier.EXTRA_KEYS -> {
                    container.putExtra(b.optString("key"), b.optStringOrNull("value"))
                    dirty = true
                }
            }
        }
        // Saved once after all direct changes, not once per key.
        if (dirty) container.saveData()
    }
}
