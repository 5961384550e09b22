package app.jalmetra.enums

/**
 * Kind of a library app (game, DLC, tool ...). Rows store [code], so a constant may move in this
 * list without changing what stored rows mean.
 */
enum class AppType(val code: Int) {
    INVALID(0),
    GAME(1),
    APPLICATION(2),
    TOOL(4),
    DEMO(8),
    DLC(32),
    ;

    companion object {
        /** The type stored as [code]; a code no constant has reads as [INVALID]. */
        fun fromCode(code: Int): AppType = entries.firstOrNull { it.code == code } ?: INVALID
    }
}
