/*
 * Groups ownership manifests by producer id and version joined with @, so id core with version 2
 * gives the key core@2.
 */
package app.jalmetra.mods

internal class ManifestProducerKeyGrouping(
    private val source: Iterable<ModOwnershipManifest>,
) : Grouping<ModOwnershipManifest, String> {
    override fun sourceIterator(): Iterator<ModOwnershipManifest> = source.iterator()

    override fun keyOf(element: ModOwnershipManifest): String =
        "${element.planProducerId}@${element.planProducerVersion}"
}
