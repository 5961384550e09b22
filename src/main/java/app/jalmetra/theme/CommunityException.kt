package app.jalmetra.theme

/** Error carrying a domain code; the message defaults to the code. */
class CommunityException(val code: String, message: String? = null) : Exception(message ?: code)
