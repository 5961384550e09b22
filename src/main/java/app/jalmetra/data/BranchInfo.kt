package app.jalmetra.data

import kotlinx.serialization.Serializable

/**
 * One branch of a Steam app ("public", a beta ...) as its product info lists it: the build the
 * branch serves now. A [buildId] of 0 means the branch names no build.
 */
@Serializable
data class BranchInfo(
    val buildId: Long = 0,
)
