package app.jalmetra.theme

/** One editable theme element, identified by its [key]. */
sealed interface ThemeOption {
    /**
     * Every variant carries a key, Section included. Data-class equality still compares every
     * field, so two options sharing a key are unequal unless all fields match.
     */
    val key: String

    /** A group header with a label; it has no value of its own. */
    data class Section(
        override val key: String,
        val label: String,
    ) : ThemeOption

    /** A color slot: [argb] is the resolved color. */
    data class Color(
        override val key: String,
        val label: String,
        val argb: Int,
        val visible: Boolean,
    ) : ThemeOption

    /** A font slot: [path] is the resolved font location, or null when none is set. */
    data class Font(
        override val key: String,
        val label: String,
        val path: String?,
        val visible: Boolean,
    ) : ThemeOption

    /** An image slot: [path] is the resolved image location, or null when none is set. */
    data class Image(
        override val key: String,
        val label: String,
        val path: String?,
        val visible: Boolean,
    ) : ThemeOption

    /** A choice element shown as a dropdown, checkbox or slider per [kind]; [selected] is the current value. */
    data class Choice(
        override val key: String,
        val label: String,
        val kind: Kind,
        val values: List<Any>,
        val selected: String,
    ) : ThemeOption {
        /**
         * The kind picks the control. Here [selected] is a String for every kind, and [values] is
         * not checked against the kind.
         */
        enum class Kind { DROPDOWN, CHECKBOX, SLIDER }
    }
}
