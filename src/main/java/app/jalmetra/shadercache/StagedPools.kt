package app.jalmetra.shadercache

import org.json.JSONObject
import java.io.File

/**
 * Shader pool blobs and their meta files staged under the files dir before they are adopted into
 * a pool dir.
 */
internal object StagedPools {

	fun dir(filesDir: File) = File(filesDir, "shadercache/staged")

	fun poolFile(dir: File, pool: ShaderPool) = File(dir, "${pool.fileName}.foz")
	fun metaFile(dir: File, pool: ShaderPool) = File(dir, "${pool.fileName}.json")

	fun meta(version: Long, sha256: String, size: Long, entries: Long) =
		JSONObject()
			.put("version", version)
			.put("sha256", sha256)
			.put("size", size)
			.put("entries", entries)

	fun readMeta(file: File) =
		if (file.isFile) runCatching { JSONObject(file.readText()) }.getOrNull() else null

	private fun partialFile(dir: File, pool: ShaderPool) = File(dir, "${pool.fileName}.foz.part")

	/**
	 * The -1 default never equals a file length, so a meta without "size" counts as incomplete.
	 */
	private fun isComplete(file: File, meta: JSONObject?) =
		meta != null && file.isFile && file.length() == meta.optLong("size", -1)

	fun stagedVersion(dir: File, pool: ShaderPool): Long? =
		readMeta(metaFile(dir, pool))
			.takeIf { isComplete(poolFile(dir, pool), it) }
			?.optLong("version")

	/**
	 * Move a complete staged blob and its meta into [poolDir] as [poolFile] and [poolMetaFile]. A
	 * staged blob whose meta is missing or whose `size` does not match is dropped instead.
	 *
	 * Both files are first placed next to their targets with an `.adopt` suffix and then renamed
	 * into place. The staged files are dropped afterwards, whether or not the blob was adopted.
	 *
	 * @param poolDir dir that receives the files.
	 * @param compatibleFrom when given, the staged blob is adopted only if its version is greater.
	 * @return the adopted meta, or null when nothing was adopted.
	 */
	fun adopt(
		dir: File,
		pool: ShaderPool,
		poolDir: File,
		poolFile: File,
		poolMetaFile: File,
		compatibleFrom: Long?,
	): JSONObject? {
		val staged = poolFile(dir, pool)
		val stagedMeta = metaFile(dir, pool)
		// Nothing staged, so only a leftover partial download is cleared.
		if (!staged.exists() && !stagedMeta.exists()) {
			partialFile(dir, pool).delete()
			return null
		}
		val meta = readMeta(stagedMeta)
		if (!isComplete(staged, meta)) {
			drop(dir, pool)
			return null
		}
		// isComplete already required a non-null meta.
		if (compatibleFrom != null && meta!!.optLong("version") <= compatibleFrom) {
			drop(dir, pool)
			return null
		}

		poolDir.mkdirs()
		val tempBlob = File(poolDir, "${poolFile.name}.adopt")
		val tempMeta = File(poolDir, "${poolMetaFile.name}.adopt")
		// renameTo fails across file systems, so the blob is copied instead, overwriting any stale
		// .adopt file.
		if (!staged.renameTo(tempBlob) && runCatching { staged.copyTo(tempBlob, true) }.isFailure) {
			tempBlob.delete()
			tempMeta.delete()
			drop(dir, pool)
			return null
		}
		if (runCatching { tempMeta.writeText(meta.toString()) }.isFailure) {
			tempBlob.delete()
			tempMeta.delete()
			drop(dir, pool)
			return null
		}
		// The old meta goes first, so a failure between the two renames never leaves it beside the
		// new blob.
		poolMetaFile.delete()
		if (!tempBlob.renameTo(poolFile) || !tempMeta.renameTo(poolMetaFile)) {
			tempBlob.delete()
			tempMeta.delete()
			drop(dir, pool)
			return null
		}
		// Clears the staged meta, the partial file and any blob left behind by the copy fallback.
		drop(dir, pool)
		return meta
	}

	/** Drop the staged blob, its meta and any partial download of [pool]. */
	fun drop(dir: File, pool: ShaderPool) {
		poolFile(dir, pool).delete()
		metaFile(dir, pool).delete()
		partialFile(dir, pool).delete()
	}

	/** Drop every staged file that does not belong to a pool in [keep]. */
	fun dropAllExcept(dir: File, keep: Collection<ShaderPool>) {
		val kept = fileNames(keep)
		// A missing dir lists as null, so nothing is dropped.
		dir.listFiles()?.forEach { file ->
			if (file.isFile && file.name !in kept) file.delete()
		}
	}

	/** Drop every staged file of [game] whose pool is not in [keep]. */
	fun dropGame(dir: File, game: String, keep: Collection<ShaderPool> = emptyList()) {
		val kept = fileNames(keep)
		dir.listFiles()?.forEach { file ->
			if (file.isFile && file.name !in kept && ShaderPool.isFileOf(game, file.name)) file.delete()
		}
	}

	/**
	 * Each pool owns three names: the blob, its meta and the partial download.
	 */
	private fun fileNames(pools: Collection<ShaderPool>): Set<String> =
		pools.flatMap { listOf("${it.fileName}.foz", "${it.fileName}.json", "${it.fileName}.foz.part") }.toSet()
}
