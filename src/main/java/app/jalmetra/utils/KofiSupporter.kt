/*
 * Plain value holder for three nullable fields; equality compares all three.
 */
package app.jalmetra.utils

data class KofiSupporter(
    val name: String?,
    val oneOff: Boolean?,
    val total: Double?,
)
