package app.jalmetra.optimize

import app.jalmetra.ui.screen.support.WineRegistryText
import java.util.ArrayList
import org.json.JSONObject

/** Drift readers and key-id helpers for ledger records. */
object OptimizeDrift {

    /** The ops a keyset write produced - null when none are known. */
    fun writtenOps(record: JSONObject, lever: Lever?): List<FileOp>? {
        val keys = record.optJSONArray("keys").objects()
        if (keys.isEmpty()) return null
        // Records without typed ops are matched against the lever's ops; the last op per
        // section/key wins.
        if (keys.any { !it.has("op") }) {
            // Untyped records resolve only through an EngineFile lever; unmatched keys are
            // dropped, and no match at all gives null.
            val ops = (lever as? Lever.EngineFile)?.ops ?: return null
            return keys.mapNotNull { key ->
                ops.lastOrNull {
                    it.section == key.optString("section") && it.key == key.optString("key")
                }
            }.takeIf { it.isNotEmpty() }
        }
        return keys.map {
            FileOp(
                op = it.getString("op"),
                section = it.optString("section"),
                key = it.getString("key"),
                value = if (it.isNull("value")) null else it.optString("value"),
            )
        }
    }

    /**
     * Written ops that drifted: a delete drifts when the key is present, any other op when the key
     * no longer holds its value. A blank text reads every key as absent.
     */
    fun fileDrift(format: ConfigFormat, text: String, written: List<FileOp>): List<FileOp> =
        written.filter { op ->
            val current = if (text.isBlank()) null else format.read(text, op)
            // A non-delete op with a null value counts as drifted only while the key is present.
            if (op.isDelete) current != null else current != op.value
        }

    /**
     * Names of the recorded registry values whose live value, canonicalized, no longer matches
     * the recorded applied value.
     */
    fun registryDrift(hiveText: String, record: JSONObject): List<String> {
        val values = record.optJSONArray("values").objects()
        if (values.isEmpty()) return emptyList()
        val read = WineRegistryText.read(
            hiveText = hiveText,
            keyPath = record.getString("key"),
            names = values.map { it.getString("name") },
        )
        return values.filterNot {
            val recorded = if (it.isNull("applied")) null else it.optString("applied")
            // An absent live value reads as null, so a recorded null with no live value is not
            // drift.
            read[it.getString("name")]?.let(WineRegistryText::canonical) == recorded
        }.map { it.getString("name") }
    }

    /** Key ids a ledger record touched. */
    fun keyIds(record: JSONObject, lever: Lever?): Set<String> = when (record.optString("type")) {
        "engine_file" -> writtenOps(record, lever).orEmpty().map { op -> fileKeyId(record.optString("path"), op) }.toSet()
        "registry" -> record.optJSONArray("values").objects()
            .map { registryKeyId(record.optString("key"), it.getString("name")) }.toSet()
        else -> emptySet()
    }

    /**
     * Section and key are lowercased so ids match regardless of case; the path is kept as given.
     */
    fun fileKeyId(path: String, op: FileOp): String =
        "file|$path|${op.section.lowercase()}|${op.key.lowercase()}"
    fun registryKeyId(key: String, name: String): String = "reg|${key.lowercase()}|${name.lowercase()}"

    private fun shadowedKeysIds(records: List<JSONObject>, rung: Rung?): Set<String> =
        records.flatMap { record ->
            val lever = rung?.levers?.getOrNull(record.optInt("index", -1))
            keyIds(record, lever)
        }.toSet()

    /**
     * For each kept rung, the key ids written by the pending rung and by every applied kept rung
     * after it.
     */
    fun shadowedKeys(kept: List<KeptRung>, rung: PendingRung?): List<Set<String>> {
        val above = linkedSetOf<String>()
        rung?.let { above += shadowedKeysIds(it.levers, it.rung) }
        val result = ArrayList<Set<String>>(kept.size)
        // Walks back from the last kept rung, giving each a snapshot before adding its own ids
        // when applied. With pending P and applied [A, B, C], C gets P, B gets P+C, and A gets
        // P+C+B.
        for (entry in kept.asReversed()) {
            result += above.toSet()
            if (entry.applied) {
                above += shadowedKeysIds(entry.levers, entry.rung?.let { Rung.parse(it) })
            }
        }
        return result.asReversed()
    }
}
