/*
 * Serializable enum of three shim placements, read and written as the lowercase strings "none",
 * "append" and "prepend".
 */
package app.jalmetra.html5.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PackShimPlacement {
    @SerialName("none")
    NONE,

    @SerialName("append")
    APPEND,

    @SerialName("prepend")
    PREPEND,
}
