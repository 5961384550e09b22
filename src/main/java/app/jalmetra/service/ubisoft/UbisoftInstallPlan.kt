package app.jalmetra.service.ubisoft

/**
 * The delta between what is installed and what a new version wants: per-file, per-piece work, decided
 * once, up front. The plan dedupes pieces that repeat across files so a shared piece is pulled once.
 *
 * @property write files to fetch from Ubisoft (new or changed).
 * @property keep files already installed with identical content.
 * @property remove installed file paths that don't appear in the new version at all.
 * @property fetch pieces to pull from Ubisoft (first occurrences not already on disk).
 * @property copy pieces that already exist in the game, per destination file, as (source, destination)
 * piece pairs.
 * @property sequential file paths that have no slice layout and are written whole from their piece ids
 * in order.
 * @property downloadBytes wire bytes to fetch: unique pull pieces plus sequential pieces.
 * @property installBytes payload bytes that land on disk.
 */
internal class UbisoftInstallPlan(
    val write: List<UbisoftManifest.File>,
    val keep: List<UbisoftManifest.File>,
    val remove: List<String>,
    val fetch: List<UbisoftPiece>,
    val copy: Map<String, List<Pair<UbisoftPiece, UbisoftPiece>>>,
    val sequential: Map<String, List<UbisoftPiece>>,
) {
    /**
     * Copy pieces are left out because they are read from files already in the install, not
     * downloaded.
     */
    val downloadBytes: Long = fetch.sumOf { it.wireSize() } +
        sequential.values.sumOf { list -> list.sumOf { it.wireSize() } }
    /**
     * Kept files count too, so this is the whole footprint of the new version, not just the
     * changed part.
     */
    val installBytes: Long = (write + keep).sumOf { it.size }

    companion object {
        /**
         * @param selected the target build honoring DLC, language and optional-file choices.
         * @param installed the files recorded from the build on disk (empty for a fresh install); a
         * path counts as keepable only when content, size, and the real file's size all match.
         * @param onDisk predicate: the file is present on disk at exactly this size.
         */
        fun build(
            selected: List<UbisoftManifest.File>,
            installed: List<UbisoftManifest.File> = emptyList(),
            onDisk: (path: String, size: Long) -> Boolean = { _, _ -> false },
        ): UbisoftInstallPlan {
            // Paths match case-insensitively, so a file whose name only changed case can still be
            // kept.
            val installedByPath = installed.associateBy { it.name.lowercase() }
            val (keep, write) = selected.partition { f ->
                val prior = installedByPath[f.name.lowercase()]
                // Directories are never kept. The onDisk check catches a recorded file that was
                // deleted or resized since it was recorded.
                prior != null && !f.isDir && sameContent(prior, f) && onDisk(f.name, f.size)
            }
            val alreadyLocal = HashMap<String, UbisoftPiece>()
            // Pieces in unchanged files are seeded first, so a write file sharing one copies it
            // locally instead of fetching it.
            for (f in keep) pieces(f)?.forEach { alreadyLocal.putIfAbsent(it.id, it) }
            val fetch = mutableListOf<UbisoftPiece>()
            val copy = mutableMapOf<String, MutableList<Pair<UbisoftPiece, UbisoftPiece>>>()
            val sequential = mutableMapOf<String, List<UbisoftPiece>>()
            for (f in write) {
                // Directories and empty files stay in write but get no fetch or copy work.
                if (f.isDir || f.size == 0L) continue
                val fileUnits = pieces(f)
                if (fileUnits == null) {
                    // No slice layout: written sequentially from its piece ids.
                    sequential[f.name] = f.pieceIds.map { UbisoftPiece(it, f.name, -1, -1, 0, null) }
                    continue
                }
                for (p in fileUnits) {
                    // putIfAbsent returns null only on an id's first sighting, so each id is
                    // fetched once. Later repeats, even in the same file, become copies.
                    if (alreadyLocal.putIfAbsent(p.id, p) == null) {
                        fetch += p
                    } else {
                        // Each pair is (first occurrence as source, this occurrence as
                        // destination).
                        copy.getOrPut(f.name) { mutableListOf() }.add(alreadyLocal.getValue(p.id) to p)
                    }
                }
            }
            val keepPaths = selected.map { it.name.lowercase() }.toSet()
            // Directories are never removed. A path that only changed case is not removed.
            val remove = installed.filter { it.name.lowercase() !in keepPaths && !it.isDir }.map { it.name }
            return UbisoftInstallPlan(write, keep, remove, fetch, copy, sequential)
        }

        /** Same content = same size and the same ordered piece ids + slice checksums. */
        private fun sameContent(a: UbisoftManifest.File, b: UbisoftManifest.File): Boolean =
            a.size == b.size && ids(a) == ids(b)

        /**
         * Example: slices with checksums [a, null] and ids [p, q] give [a, "", p, q].
         */
        private fun ids(f: UbisoftManifest.File): List<String> =
            if (f.slices.isNotEmpty()) f.slices.map { it.downloadSha1 ?: "" } + f.pieceIds else f.pieceIds

        /**
         * The file's piece units in content order; null when it can only be written sequentially.
         * Throws when a slice has neither a checksum nor a positional piece id.
         */
        internal fun pieces(f: UbisoftManifest.File): List<UbisoftPiece>? {
            // No slices and no ids means nothing to fetch. Ids without slices means the file is
            // written sequentially.
            if (f.slices.isEmpty()) return if (f.pieceIds.isEmpty()) emptyList() else null
            // Ids pair with slices by index only when the counts match exactly. Otherwise every
            // pair is null.
            val pairs = f.pieceIds.takeIf { it.size == f.slices.size }
            var offset = 0L
            return f.slices.mapIndexed { i, s ->
                val id = s.downloadSha1 ?: f.pieceIds.getOrNull(i)
                    ?: throw java.io.IOException("${f.name}: piece $i has no id")
                // An explicit offset resets the running position. Otherwise slices sit end to end.
                // Example: sizes 100 and 50 with no offsets give offsets 0 and 100.
                offset = s.fileOffset ?: offset
                UbisoftPiece(id, f.name, offset, s.size, s.downloadSize, pairs?.get(i)).also { offset += s.size }
            }
        }

        /** Bytes a piece occupies on the wire: its download size, else its payload size. */
        private fun UbisoftPiece.wireSize(): Long = if (downloadSize > 0) downloadSize else size.coerceAtLeast(0)
    }
}
