package app.jalmetra.shadercache

/**
 * One cached shader pool: a game under a translation layer (DXVK, VKD3D-Proton, ...).
 */
data class ShaderPool(
	val game: String,
	val layer: String,
) {

	/** The staged filename for this pool, sanitized so it is always a safe file name. */
	val fileName: String
		get() = "$game-$layer".replace(UNSAFE_FILE_CHARS, "_")

	companion object {
		// Anything outside letters, digits, dot, underscore and hyphen becomes "_": "My Game"
		// under "dxvk" gives "My_Game-dxvk".
		private val UNSAFE_FILE_CHARS = Regex("[^A-Za-z0-9._-]")

		// Layer part of a per-layer file name: dxvk or vkd3d followed by a version.
		private val LAYER_FILE_SUFFIX = Regex("""(?:dxvk|vkd3d)-\d+\.\d.*""")

		private fun safeName(value: String): String = value.replace(UNSAFE_FILE_CHARS, "_")

		/**
		 * Whether a pooled file belongs to [game]: files named after the game alone (`<game>.foz`)
		 * and per-layer ones (`<game>-<layer>.foz`). The layer tail must look like a layer
		 * name, so a game that merely shares this game's name as a prefix ("game-2017.foz") stays
		 * out of the match.
		 */
		fun isFileOf(game: String, fileName: String): Boolean {
			val prefix = safeName(game)
			if (fileName.substringBefore('.') == prefix) return true
			val rest = fileName.removePrefix("$prefix-")
			// The prefix must be present and the tail a layer name: for "game",
			// "game-dxvk-2.3.foz" matches but "game-2017.foz" does not.
			return rest != fileName && rest.matches(LAYER_FILE_SUFFIX)
		}
	}
}
