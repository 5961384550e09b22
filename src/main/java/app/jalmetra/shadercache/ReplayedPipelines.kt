package app.jalmetra.shadercache

import java.io.File
import java.security.MessageDigest

/**
 * Names of pipelines replayed per driver, kept as name-only [FozArchive] files
 * whose names start with a hash of the driver string.
 */
internal object ReplayedPipelines {
    // Record tags of pipeline entries, as the 24-hex-digit prefix of their names.
    private val PIPELINE_TAGS = listOf(6, 7, 9).map { "%024x".format(it) }.toSet()

    /** Path of [driver]'s archive inside [dir]. */
    fun cachePath(dir: File, driver: String): File = File(dir, prefix(driver))

    /**
     * Keeps only names whose first 24 characters are a pipeline tag.
     */
    fun pipelineNames(file: File): Set<String> =
        FozArchive.names(file)
            .filterTo(HashSet()) { it.substring(0, 24) in PIPELINE_TAGS }

    /** Pipeline names already recorded in any of [driver]'s archives. */
    fun known(dir: File, driver: String): Set<String> =
        files(dir, driver).flatMapTo(HashSet()) { pipelineNames(it) }

    /**
     * Merges numbered shards (<prefix>.<key>.<n>.foz) into their base archive
     * <prefix>.<key>.foz, deleting the shards once written, then merges the
     * pending archive into every base archive.
     */
    fun fold(dir: File, driver: String) {
        val prefix = prefix(driver)
        // Group 1 is the 32-hex key; the trailing number tells shards of one key apart.
        val captureName = Regex(Regex.escape(prefix) + """\.([0-9a-f]{32})\.\d+\.foz""")
        val groups = files(dir, driver)
            .mapNotNull { file -> captureName.matchEntire(file.name)?.let { it.groupValues[1] to file } }
            .groupBy({ it.first }, { it.second })
        for ((key, shards) in groups) {
            val member = File(dir, "$prefix.$key.foz")
            val known = pipelineNames(member).toMutableSet()
            for (shard in shards) known += pipelineNames(shard)
            // Shards are deleted only after their base is rewritten, so on failure they stay and
            // merge again next fold.
            if (write(member, known)) shards.forEach(File::delete)
        }
        // Names with no base archive yet stay in the pending archive until one lands.
        val pending = File(dir, "$prefix.pending.foz")
        val bases = bases(dir, driver)
        if (!pending.isFile || bases.isEmpty()) return
        // Only delete the pending archive once every base archive holds it: a
        // partial failure leaves it in place to be re-merged on the next fold.
        val names = pipelineNames(pending)
        // all stops at the first failed write. Bases written before it just receive the same names
        // again next fold.
        if (bases.all { base -> write(base, pipelineNames(base) + names) }) pending.delete()
    }

    /** Adds the not yet known [names] to every base archive, or to the pending archive without any. */
    fun mark(dir: File, driver: String, names: Set<String>) {
        // Checks every archive of this driver, shards and pending included. If nothing is new,
        // nothing is rewritten.
        val fresh = names - known(dir, driver)
        if (fresh.isEmpty()) return
        val bases = bases(dir, driver)
        val targets = bases.ifEmpty { listOf(File(dir, prefix(driver) + ".pending.foz")) }
        for (target in targets) write(target, pipelineNames(target) + fresh)
    }

    /**
     * "replayed-" plus the first 8 SHA-256 bytes as 16 hex digits gives every driver string a
     * fixed 25-char prefix.
     */
    private fun prefix(driverVersion: String): String =
        "replayed-" + MessageDigest.getInstance("SHA-256")
            .digest(driverVersion.toByteArray())
            .take(8)
            .joinToString("") { "%02x".format(it) }

    /** This driver version's archive files. */
    private fun files(dir: File, driverVersion: String): List<File> {
        val prefix = prefix(driverVersion) + "."
        // listFiles returns null for a missing or unreadable directory.
        return dir.listFiles()?.filterTo(ArrayList()) {
            it.isFile && it.name.startsWith(prefix) && it.name.endsWith(".foz")
        } ?: emptyList()
    }

    /** This driver version's base archives (not pending archives or numbered shards). */
    private fun bases(dir: File, driverVersion: String): List<File> {
        val captureName = Regex(
            Regex.escape(prefix(driverVersion)) + """\.[0-9a-f]{32}\.foz""",
        )
        return files(dir, driverVersion).filter { it.name.matches(captureName) }
    }

    /** Atomically rewrites an archive with [names]; false (file untouched) on failure. */
    private fun write(file: File, names: Set<String>): Boolean {
        // files() requires a .foz ending, so the .tmp suffix keeps half-written archives out of
        // it.
        val tmp = File(file.parentFile, file.name + ".tmp")
        return try {
            file.parentFile?.mkdirs()
            tmp.outputStream().buffered().use { out ->
                out.write(FozArchive.HEADER)
                val tail = ByteArray(16).also { it[4] = 1 } // empty, uncompressed record
                names.forEach { name ->
                    out.write(name.toByteArray(Charsets.US_ASCII))
                    out.write(tail)
                }
            }
            // After a successful rename tmp no longer exists, so the finally delete only clears a
            // failed attempt.
            tmp.renameTo(file)
        } catch (_: Exception) {
            false
        } finally {
            tmp.delete()
        }
    }
}
