/*
 * Holds a cloud save lock made of a mode, user and cloud IDs, a lock value and a manifest URL,
 * compared by all five fields.
 */
package app.jalmetra.service.ea

/**
 * The lock value and manifest URL have no getters; their internal visibility lets code in the same
 * module read them directly.
 */
class EaCloudLock(
    private val mode: EaCloudLockMode,
    private val userId: String,
    private val cloudId: String,
    internal val lock: String,
    internal val manifestUrl: String,
) {
    fun getMode(): EaCloudLockMode = mode

    fun getUserId(): String = userId

    fun getCloudId(): String = cloudId

    /**
     * Prints only mode and cloudId, leaving out userId, lock and manifestUrl.
     */
    override fun toString(): String = "EaCloudLock(mode=$mode, cloudId=$cloudId)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EaCloudLock) return false
        if (mode != other.mode) return false
        if (userId != other.userId) return false
        if (cloudId != other.cloudId) return false
        if (lock != other.lock) return false
        if (manifestUrl != other.manifestUrl) return false
        return true
    }

    override fun hashCode(): Int =
        (((mode.hashCode() * 31 + userId.hashCode()) * 31 + cloudId.hashCode()) * 31 + lock.hashCode()) * 31 +
            manifestUrl.hashCode()
}
