package app.jalmetra.optimize

/**
 * One named registry value; type and data may be null.
 */
data class RegistryValue(
    val name: String,
    val type: String?,
    val data: String?,
    val delete: Boolean,
    /** Step values for an entry swept by amount; null for a scalar entry. */
    val ladder: List<String?>?,
    /** Which end of the ladder counts as lower; null for a scalar entry. */
    val lowerIs: String?,
    val down: Int?,
)
