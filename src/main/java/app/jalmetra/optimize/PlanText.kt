package app.jalmetra.optimize

/**
 * A user-facing string described by its resource and format inputs instead of an already-localized
 * one, so it can be resolved later against a `Context`.
 *
 * @param res the string resource id
 * @param quantity the plural quantity, or null
 * @param args positional format arguments for the resolved string
 * @param date a timestamp to format into the text, or null
 */
data class PlanText(
    val res: Int,
    val quantity: Int? = null,
    val args: List<Any?> = emptyList(),
    val date: Long? = null,
)
