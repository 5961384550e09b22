package app.jalmetra.theme

/** The outcome of a translation: the spec to load, plus rule counts. */
data class TranslationResult(
    val spec: ThemeSpec,
    /** Rules found in the source. */
    val totalRules: Int,
    /** Rules that were applied to the spec. */
    val appliedRules: Int,
    val defaultLayout: String? = null,
)
