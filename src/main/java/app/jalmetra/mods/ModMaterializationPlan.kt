/*
 * Pairs a reviewed install plan with its planned operations, files and keyed errors, and derives a
 * completion flag and a SHA-256 fingerprint that chains the reviewed plan's digest with every
 * file's fields.
 */
package app.jalmetra.mods

import java.security.MessageDigest

data class ModMaterializationPlan(
    val installId: String,
    val operations: List<ModPlannedEntry>,
    val files: List<ModPlannedFile>,
    val errors: Map<String, String>,
    val reviewedPlan: ModInstallPlan,
) {
    /**
     * True only when no errors were recorded and the reviewed plan also reports complete.
     */
    val isComplete: Boolean
        get() = errors.isEmpty() && reviewedPlan.isComplete

    val digest: String
        get() {
            val canonical = buildString {
                append(reviewedPlan.digest)
                append('\n')
                // Files are newline-separated with pipe-separated fields in list order, so
                // reordering files changes the digest.
                files.forEachIndexed { index, file ->
                    if (index > 0) append('\n')
                    append(file.sourceRelativePath)
                    append('|')
                    append(file.targetRoot)
                    append('|')
                    append(file.targetRelativePath)
                    append('|')
                    append(file.normalizedTargetKey)
                    append('|')
                    append(file.mode)
                }
            }
            // Hashes the UTF-8 bytes and renders each byte as two lowercase hex digits, giving 64
            // characters.
            return MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
}
