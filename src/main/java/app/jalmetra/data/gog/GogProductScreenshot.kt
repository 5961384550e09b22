/*
 * Serializable screenshot entry that reads the formatter_template_url JSON field, using an empty
 * string when the field is absent.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GogProductScreenshot(
    @SerialName("formatter_template_url")
    val formatterTemplateUrl: String = "",
)
