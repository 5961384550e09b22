package app.jalmetra.utils

/** OpenAL, which games load as `openal32.dll` from their own redistributable. */
object OpenALRedist {
    private const val OVERRIDE = "openal32=n,b"

    /** [existing] `WINEDLLOVERRIDES` with OpenAL's native-then-builtin override, unless it names OpenAL already. */
    fun mergeDllOverride(existing: String): String {
        val entries = existing.split(';').filter { it.isNotBlank() }
        val named = entries.any { entry -> entry.substringBefore('=').split(',').any { it.trim().equals("openal32", true) } }
        return if (named) existing else (entries + OVERRIDE).joinToString(";")
    }
}
