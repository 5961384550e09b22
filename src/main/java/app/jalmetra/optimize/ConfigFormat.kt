package app.jalmetra.optimize

interface ConfigFormat {
    fun read(text: String, op: FileOp): String?
    fun apply(text: String, ops: List<FileOp>): String
    fun entries(text: String): Map<String, String>
    fun entryKey(text: String, op: FileOp): String

    /** Every `entries` key the op edits or deletes. Defaults to one. */
    fun entryKeys(text: String, op: FileOp): Set<String> = setOf(entryKey(text, op))

    /** The group an op is retried with; the op's own key by default. */
    fun groupOf(op: FileOp): String = op.key

    /**
     * An entry that read returns as null counts as absent.
     */
    fun has(text: String, op: FileOp): Boolean = read(text, op) != null

    /** Whether [op] applies — verified, so an outright invalid op returns false. */
    fun canApply(text: String, op: FileOp): Boolean = try {
        // Goes through the full verification, so an op that writes its value but changes any other
        // entry also returns false.
        ConfigFormats.applyVerified(this, text, listOf(op))
        true
    } catch (_: FormatException) {
        false
    }
}
