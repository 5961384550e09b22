/*
 * Holds a hash and a private size, both part of equality.
 */
package app.jalmetra.service.ubisoft

data class UbisoftRemoteSlot(
    val hash: String,
    private val size: Long,
)
