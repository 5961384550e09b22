package app.jalmetra.theme

/**
 * Contact is the only optional field; the other texts are required.
 */
data class CommunityTerms(
    val version: String,
    val uploadTerms: String,
    val copyrightPolicy: String,
    val contact: String?,
)
