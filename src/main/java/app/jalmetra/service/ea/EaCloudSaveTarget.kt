/*
 * Identifies a cloud save target by its offer and cloud IDs together with include and exclude
 * lists, read through getters and compared by value.
 */
package app.jalmetra.service.ea

class EaCloudSaveTarget(
    private val offerId: String,
    private val cloudId: String,
    private val includes: List<String>,
    private val excludes: List<String>,
) {
    fun getOfferId(): String = offerId

    fun getCloudId(): String = cloudId

    fun getIncludes(): List<String> = includes

    fun getExcludes(): List<String> = excludes

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EaCloudSaveTarget) return false
        if (offerId != other.offerId) return false
        if (cloudId != other.cloudId) return false
        // Include and exclude lists compare element by element, so the same entries in another
        // order make two targets unequal.
        if (includes != other.includes) return false
        if (excludes != other.excludes) return false
        return true
    }

    /**
     * Combines all four field hashes with a factor of 31, consistent with equals.
     */
    override fun hashCode(): Int =
        ((offerId.hashCode() * 31 + cloudId.hashCode()) * 31 + includes.hashCode()) * 31 + excludes.hashCode()

    override fun toString(): String =
        "EaCloudSaveTarget(offerId=$offerId, cloudId=$cloudId, includes=$includes, excludes=$excludes)"
}
