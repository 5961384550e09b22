package app.jalmetra.data

/**
 * How a mod file reaches its target: a symbolic link to the extracted file, a copy that never
 * replaces an existing file, or a copy that replaces one after backing it up. Stored by name in
 * [ModPlacementRecipe.mode].
 */
enum class ModPlacementMode {
    SYMLINK,
    COPY,
    OVERWRITE_COPY,
}
