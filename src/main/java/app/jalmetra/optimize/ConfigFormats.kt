package app.jalmetra.optimize

internal object ConfigFormats {
    fun forName(name: String): ConfigFormat? = when (name.lowercase()) {
        "ini" -> IniFormat
        "cfg" -> CfgFormat
        "json" -> JsonFormat
        "xml" -> XmlFormat
        else -> null
    }

    /**
     * The ops that can be applied to [text], in their original order. Each op is
     * first checked on its own; ops that fail alone are retried together with the
     * rest of their [ConfigFormat.groupOf] group and kept when the whole group applies.
     */
    fun writableOps(format: ConfigFormat, text: String, ops: List<FileOp>): List<FileOp> {
        // Every op is tested alone against the original text, never on top of earlier ops.
        val writable = ops.map { format.canApply(text, it) }
        val kept = mutableListOf<FileOp>().apply {
            ops.forEachIndexed { i, op -> if (writable[i]) add(op) }
        }
        ops.filterIndexed { i, _ -> !writable[i] }
            .groupBy(format::groupOf)
            // A single op already failed on its own, so only larger groups are retried.
            .filterValues { it.size > 1 }
            .values
            .forEach { group ->
                try {
                    // The group is tried on top of everything kept so far; if any member fails,
                    // the whole group is dropped.
                    applyVerified(format, text, kept + group)
                    kept += group
                } catch (_: FormatException) {
                }
            }
        // Restores input order, and matches by identity so that each of two equal ops counts only
        // if that instance was kept.
        return ops.filter { op -> kept.any { it === op } }
    }

    /** Line ending used by [text]: CRLF, else LF, else CR; LF when there is no break. */
    internal fun eolOf(text: String): String = when {
        "\r\n" in text -> "\r\n"
        '\n' in text -> "\n"
        '\r' in text -> "\r"
        else -> "\n"
    }

    /**
     * Apply [ops] and prove the result, or throw: every op reads back as written,
     * every entry the ops do not name keeps its value, and no unnamed entry appears.
     */
    fun applyVerified(format: ConfigFormat, text: String, ops: List<FileOp>): String {
        val after = format.apply(text, ops)
        val before = format.entries(text)
        val result = format.entries(after)
        val allowed = mutableSetOf<String>()
        // Only the last op per section and key is checked, so the final write to an entry is what
        // must read back.
        for (op in ops.associateBy { it.section to it.key }.values) {
            val read = format.read(after, op)
            if (op.isDelete) {
                if (read != null) {
                    throw FormatException("${op.key} is still present")
                }
            } else if (read != op.value) {
                throw FormatException("${op.key} reads back as $read")
            }
            // Collect every entry the op touches, before and after the edit.
            allowed += format.entryKeys(text, op) + format.entryKeys(after, op)
        }
        // Every entry outside the ops' keys must keep its exact value.
        for ((key, value) in before) {
            if (key !in allowed && result[key] != value) {
                throw FormatException("$key changed")
            }
        }
        // Entries the file gained must have been named by one of the ops.
        for (key in result.keys) {
            if (key !in before && key !in allowed) {
                throw FormatException("$key appeared")
            }
        }
        return after
    }
}
