/*
 * Maps ladder states to wire strings and back for serialization.
 */
package app.jalmetra.optimize

enum class LadderState(val wireId: String) {
    IDLE("idle"),
    TRYING("trying"),
    PAUSED("paused"),
    DONE("done"),
    EXHAUSTED("exhausted"),
    WAITING("waiting"),
    ;

    companion object {
        /**
         * A null or unmatched wire id yields IDLE.
         */
        fun fromWire(s: String?): LadderState =
            entries.firstOrNull { it.wireId == s } ?: IDLE
    }
}
