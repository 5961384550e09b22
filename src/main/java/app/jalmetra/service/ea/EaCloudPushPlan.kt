/*
 * Holds a push plan made of names to upload, a string-to-string manifest map, a skip flag and a
 * reason text, compared by value over all four fields.
 */
package app.jalmetra.service.ea

class EaCloudPushPlan(
    private val upload: Set<String>,
    private val manifest: Map<String, String>,
    private val skip: Boolean,
    private val reason: String,
) {
    fun getUpload(): Set<String> = upload

    fun getManifest(): Map<String, String> = manifest

    fun getSkip(): Boolean = skip

    fun getReason(): String = reason

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EaCloudPushPlan) return false
        if (upload != other.upload) return false
        // Map equality compares entries regardless of insertion order, so two plans with the same
        // key-value pairs match.
        if (manifest != other.manifest) return false
        if (skip != other.skip) return false
        if (reason != other.reason) return false
        return true
    }

    override fun hashCode(): Int =
        ((upload.hashCode() * 31 + manifest.hashCode()) * 31 + skip.hashCode()) * 31 + reason.hashCode()

    override fun toString(): String =
        "EaCloudPushPlan(upload=$upload, manifest=$manifest, skip=$skip, reason=$reason)"
}
