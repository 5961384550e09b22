/*
 * Describes one file by a remote href, byte size, optional MD5 string and local name, with value
 * equality over all four fields.
 */
package app.jalmetra.service.ea

class EaCloudFile(
    private val href: String,
    private val size: Long,
    private val md5: String?,
    private val localName: String,
) {
    fun getHref(): String = href

    fun getSize(): Long = size

    fun getMd5(): String? = md5

    fun getLocalName(): String = localName

    /**
     * Two files with the same href but different local names are not equal, as every field must
     * match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EaCloudFile) return false
        if (href != other.href) return false
        if (size != other.size) return false
        if (md5 != other.md5) return false
        if (localName != other.localName) return false
        return true
    }

    /**
     * A null md5 adds 0 to the hash, and the Int arithmetic wraps silently on overflow.
     */
    override fun hashCode(): Int {
        val result = (href.hashCode() * 31 + size.hashCode()) * 31
        return (result + (md5?.hashCode() ?: 0)) * 31 + localName.hashCode()
    }

    override fun toString(): String = "EaCloudFile(href=$href, size=$size, md5=$md5, localName=$localName)"
}
