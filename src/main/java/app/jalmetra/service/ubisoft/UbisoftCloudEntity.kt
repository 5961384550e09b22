/*
 * Holds one cloud-save entity's id, revision, optional space and timestamp, and its slots.
 */
package app.jalmetra.service.ubisoft

internal data class UbisoftCloudEntity(
    val entityId: String,
    val revision: Int,
    val spaceId: String?,
    val slots: List<UbisoftCloudSlot>,
    val timestamp: String?,
    private val pcName: String?,
)
