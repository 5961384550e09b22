/*
 * Bundles a collection's reference, name, optional revision, file list and manifest info.
 */
package app.jalmetra.mods

data class NexusCollectionInfo(
    val reference: NexusCollectionReference,
    val name: String,
    val revision: Int? = null,
    val files: List<NexusCollectionFile>,
    val manifestInfo: NexusCollectionManifestInfo = NexusCollectionManifestInfo.EMPTY,
)
