/*
 * Orders a collection's files so that each file comes after the files of the mods it depends on.
 * The ordering is a topological sort over keys built from domain, mod id, file id and position.
 * orderedFiles builds a stable source order, then requirement edges and their reverse dependent
 * edges. It then repeatedly places the lowest-ranked file whose requirements have all been placed,
 * and appends any files never freed.
 */
package app.jalmetra.mods

import java.util.Locale

internal object NexusCollectionFileOrdering {
    fun orderedFiles(
        files: List<NexusCollectionFile>,
        patchesLast: Boolean,
    ): List<NexusCollectionFile> {
        // The source order fixes each file's tie-break index, so files with equal positions are
        // settled by domain, mod id and file id.
        val sourceOrder = files.sortedWith(
            compareBy<NexusCollectionFile> { it.position }
                .thenBy { it.gameDomain }
                .thenBy { it.modId }
                .thenBy { it.fileId },
        )
        if (sourceOrder.size < 2) return sourceOrder

        val filesByKey = sourceOrder.associateBy { key(it) }
        val sourceIndexByKey = sourceOrder.mapIndexed { index, file -> key(file) to index }.toMap()
        val keysByDomainModId = sourceOrder.groupBy { domainModKey(it.gameDomain, it.modId) }
        val requirementsByKey = sourceOrder.associate { file ->
            val fileKey = key(file)
            // A dependency on a mod id expands to every file of that mod in the same domain, with
            // the domain compared case-insensitively; the file's own key is dropped, so a mod
            // naming itself does not block itself.
            val requirements = file.dependencyModIds
                .flatMap { dependencyModId -> keysByDomainModId[domainModKey(file.gameDomain, dependencyModId)].orEmpty() }
                .map { key(it) }
                .filterTo(linkedSetOf()) { it != fileKey }
            fileKey to requirements
        }
        val dependentsByKey = mutableMapOf<String, MutableSet<String>>()
        requirementsByKey.forEach { (dependentKey, requirements) ->
            requirements.forEach { requirementKey ->
                dependentsByKey.getOrPut(requirementKey) { linkedSetOf() }.add(dependentKey)
            }
        }

        // Patch-like files are pushed back by half the list so they tend to come after the mods they patch.
        val categoryRankByKey = sourceOrder.mapIndexed { index, file ->
            key(file) to (index + if (patchesLast && looksLikePatch(file)) sourceOrder.size / 2 else 0)
        }.toMap()
        val remainingDependenciesByKey = requirementsByKey.mapValues { it.value.toMutableSet() }.toMutableMap()
        // Only files with no in-collection requirements start as available; a dependency id that
        // matches no file adds no edge.
        val available = remainingDependenciesByKey.filterValues { it.isEmpty() }.keys.toMutableSet()
        val processed = linkedSetOf<String>()
        val orderedKeys = mutableListOf<NexusCollectionFile>()

        // With 10 files, a patch at index 1 ranks 6. It therefore follows a plain file at index 5,
        // and it precedes the plain file at index 6 because it has the lower source index.
        val comparator = compareBy<String>(
            { categoryRankByKey[it] ?: Int.MAX_VALUE },
            { sourceIndexByKey[it] ?: Int.MAX_VALUE },
            { it },
        )
        // Topological sort: a file becomes available once all of its requirements are placed.
        while (available.isNotEmpty()) {
            val fileKey = available.minWith(comparator)
            available.remove(fileKey)
            if (!processed.add(fileKey)) continue
            filesByKey[fileKey]?.let(orderedKeys::add)
            dependentsByKey[fileKey].orEmpty().forEach { dependentKey ->
                val remaining = remainingDependenciesByKey[dependentKey] ?: return@forEach
                remaining.remove(fileKey)
                // A dependent becomes available only once its last remaining requirement has been
                // placed.
                if (remaining.isEmpty() && dependentKey !in processed) {
                    available.add(dependentKey)
                }
            }
        }

        // Files left over (e.g. dependency cycles) are appended in rank order.
        if (orderedKeys.size < sourceOrder.size) {
            orderedKeys += sourceOrder
                .filterNot { key(it) in processed }
                .sortedWith(
                    compareBy<NexusCollectionFile>({ categoryRankByKey[key(it)] ?: Int.MAX_VALUE })
                        .thenBy { sourceIndexByKey[key(it)] ?: Int.MAX_VALUE },
                )
        }

        return orderedKeys
    }

    fun key(file: NexusCollectionFile): String =
        "${file.gameDomain}:${file.modId}:${file.fileId}:${file.position}"

    private fun domainModKey(domain: String, modId: Long): String =
        "${domain.lowercase(Locale.US)}:$modId"

    private fun looksLikePatch(file: NexusCollectionFile): Boolean {
        // Matching is by substring over the lowercased mod and file names, so "Bodyslide Presets"
        // counts as a patch.
        val value = "${file.modName} ${file.fileName}".lowercase(Locale.US)
        return listOf(
            "patch",
            "compat",
            "addon",
            "hotfix",
            "fixes",
            "bodyslide",
            "parallax",
        ).any { it in value }
    }
}
