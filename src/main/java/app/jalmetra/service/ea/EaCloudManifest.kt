/*
 * Describes a remote manifest by whether it exists, its file list and an optional last-modified
 * time in milliseconds, compared by value.
 */
package app.jalmetra.service.ea

class EaCloudManifest(
    private val exists: Boolean,
    private val files: List<EaCloudFile>,
    private val lastModifiedMillis: Long?,
) {
    fun getExists(): Boolean = exists

    fun getFiles(): List<EaCloudFile> = files

    fun getLastModifiedMillis(): Long? = lastModifiedMillis

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EaCloudManifest) return false
        if (exists != other.exists) return false
        // List equality is ordered and uses EaCloudFile.equals, so the same files in another order
        // make two manifests unequal.
        if (files != other.files) return false
        if (lastModifiedMillis != other.lastModifiedMillis) return false
        return true
    }

    /**
     * A null lastModifiedMillis contributes 0 to the hash.
     */
    override fun hashCode(): Int {
        val result = (exists.hashCode() * 31 + files.hashCode()) * 31
        return result + (lastModifiedMillis?.hashCode() ?: 0)
    }

    override fun toString(): String =
        "EaCloudManifest(exists=$exists, files=$files, lastModifiedMillis=$lastModifiedMillis)"
}
