package app.jalmetra.theme

/**
 * One installed theme with its live state (on, chosen options) and how many of
 * its rules currently land on a field.
 *
 * @property appliedFields every field the theme writes, across all its rules.
 */
data class InstalledTheme(
    val id: String,
    val name: String,
    val author: String?,
    val version: String?,
    val description: String?,
    val enabled: Boolean,
    val options: List<ThemeOption>,
    val appliedFields: List<ThemeField<*>>,
    val totalRules: Int,
    val appliedRules: Int,
    val missingDependencies: List<String>,
    val custom: Boolean,
    val native: Boolean,
    /** The version of an available update; null otherwise. */
    val updateAvailable: String?,
    /** This theme's identity in the community catalog. */
    val communityId: String?,
    /** True when the theme arrived by install from the community catalog rather
     * than by sharing it from this device. */
    val communityInstalled: Boolean,
) {
    /** Published from this device rather than installed from the catalog. */
    val sharedFromHere: Boolean
        get() = communityId != null && !communityInstalled
}
