/*
 * Holds a pull plan as three sets of names (to download, to remove locally, and forced) plus
 * conflict and upload-pending flags, all read through getters and compared by value.
 */
package app.jalmetra.service.ea

class EaCloudPullPlan(
    private val download: Set<String>,
    private val removeLocal: Set<String>,
    private val conflict: Boolean,
    private val uploadPending: Boolean,
    private val forcedNames: Set<String>,
) {
    fun getDownload(): Set<String> = download

    fun getRemoveLocal(): Set<String> = removeLocal

    fun getConflict(): Boolean = conflict

    fun getUploadPending(): Boolean = uploadPending

    fun getForcedNames(): Set<String> = forcedNames

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EaCloudPullPlan) return false
        // Set equality ignores order, so plans built from the same names in any order are equal,
        // and their hashes match because a set's hash sums its element hashes.
        if (download != other.download) return false
        if (removeLocal != other.removeLocal) return false
        if (conflict != other.conflict) return false
        if (uploadPending != other.uploadPending) return false
        if (forcedNames != other.forcedNames) return false
        return true
    }

    /**
     * Folds the fields in with a factor of 31, in the same order that equals compares them.
     */
    override fun hashCode(): Int =
        (((download.hashCode() * 31 + removeLocal.hashCode()) * 31 + conflict.hashCode()) * 31 +
            uploadPending.hashCode()) * 31 + forcedNames.hashCode()

    override fun toString(): String =
        "EaCloudPullPlan(download=$download, removeLocal=$removeLocal, conflict=$conflict, " +
            "uploadPending=$uploadPending, forcedNames=$forcedNames)"
}
