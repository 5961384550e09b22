/*
 * Six kotlinx-serializable constants naming a file's disposition.
 */
package app.jalmetra.mods

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, so renaming one changes its serialized form.
 */
@Serializable
enum class ModOwnedFileDisposition {
    CREATED,
    MERGED,
    OVERWROTE,
    BACKED_UP,
    SHARED,
    STALE_PRESERVED,
}
