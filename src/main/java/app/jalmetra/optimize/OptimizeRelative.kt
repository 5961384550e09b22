package app.jalmetra.optimize

import kotlin.math.abs
import kotlin.math.ceil

/**
 * Relative rungs: locating values on a host's ladder and picking a target step from it.
 * Ladder entries may be null; values compare case-insensitively or, when both parse, numerically.
 */
object OptimizeRelative {

    /** The last ladder index whose entry matches `value`, or null when none does. */
    fun stepOf(ladder: List<String?>, value: String): Int? =
        ladder.indices.lastOrNull { ladder[it]?.let { s -> same(s, value) } == true }

    /**
     * The range of ladder indices holding `current`. When no entry matches, a numeric `current`
     * is anchored at the last step on the `direction` side of it, and the range runs from that
     * step's first occurrence to the anchor.
     */
    fun levelOf(current: String, ladder: List<String?>, direction: String?): IntRange? {
        // Repeated entries widen the band: ["a","b","b","c"] with "b" gives 1..2.
        val band = ladder.indices.filter { ladder[it]?.let { s -> same(s, current) } == true }
        if (band.isNotEmpty()) {
            return band.first()..band.last()
        }
        // No entry equals the current value: fall back to comparing numbers.
        val it = number(current) ?: return null
        if (direction != "less" && direction != "more") return null
        // The fold keeps the last qualifying index, so the anchor is the farthest numeric step on
        // the `direction` side. With ["1","2","4"], "3" and "less", the anchor is 1.
        val anchor = ladder.indices.fold(null as Int?) { near, i ->
            val v = ladder[i]?.let(::number) ?: return@fold near
            if (if (direction == "less") v <= it else v >= it) i else near
        } ?: return null
        // The anchor entry is non-null because the fold skipped null entries.
        val anchorValue = ladder[anchor]!!
        return ladder.indices.first { i -> ladder[i]?.let { s -> same(s, anchorValue) } == true }..anchor
    }

    /** The value as a finite number, or null. */
    private fun number(value: String): Double? = value.trim().toDoubleOrNull()?.takeIf { it.isFinite() }

    /** Equal ignoring surrounding whitespace and case, or equal as numbers. */
    fun same(a: String, b: String): Boolean {
        // Besides text, numbers compare by value, so "1.0" and "1" are the same.
        if (a.trim().equals(b.trim(), ignoreCase = true)) return true
        val x = number(a) ?: return false
        val y = number(b) ?: return false
        return x == y
    }

    /**
     * Whether applying `target` over `current` is worth doing. Without a current value, ladder
     * or direction it always is.
     */
    fun shouldApply(
        current: String?,
        target: String,
        ladder: List<String?>?,
        direction: String?,
    ): Boolean {
        if (current == null || ladder == null || direction == null) return true
        val it = number(current)
        val to = number(target)
        // With a known direction, numbers decide on their own: for "less", 40 over 30 is not
        // applied.
        if (it != null && to != null && (direction == "less" || direction == "more")) {
            return if (direction == "less") to < it else to > it
        }
        if (same(current, target)) return false
        val from = stepOf(ladder, current)
        val at = stepOf(ladder, target)
        // A target at the current step or further along the ladder is not applied.
        if (from != null && at != null && at >= from) return false
        return true
    }

    /**
     * Whether `value` lies on the wanted side of `current` for `direction`. Non-numeric values or
     * a direction other than "less"/"more" always count as a move.
     */
    private fun moves(current: String, value: String, direction: String?, wantMore: Boolean): Boolean {
        val from = number(current) ?: return true
        val to = number(value) ?: return true
        if (direction != "less" && direction != "more") return true
        return if ((direction == "less") == wantMore) to < from else to > from
    }

    fun retarget(
        current: String?,
        target: String,
        ladder: List<String?>,
        direction: String?,
        stepsDown: Int,
    ): String? {
        // Zero steps asks for no change.
        if (stepsDown == 0) return null
        if (current == null) {
            // Without a current value only a positive step count applies the target as is.
            return if (stepsDown > 0) target else null
        }
        val band = levelOf(current, ladder, direction)
        if (band == null) {
            // The current value can't be placed on the ladder: apply the target only when lowering
            // and it is worth applying.
            return if (stepsDown > 0 && shouldApply(current, target, ladder, direction)) target else null
        }
        // Coercing to at least 1 keeps a one-entry ladder from dividing by zero.
        val extent = ladder.lastIndex.coerceAtLeast(1)
        // The hop count scales with how far along the ladder the band ends.
        val hops = ceil((abs(stepsDown) * band.last).toDouble() / extent).toInt().coerceAtLeast(1)
        val lowering = stepsDown > 0
        // Lowering scans the indices below the band in ascending order; raising scans those above
        // it, starting from the farthest.
        val endpoints =
            if (lowering) {
                (band.first - hops).coerceAtLeast(0) until band.first
            } else {
                (band.last + hops).coerceAtMost(ladder.lastIndex) downTo band.last + 1
            }
        // The first entry that is non-null, differs from current and lies on the wanted side is
        // returned.
        for (i in endpoints) {
            val need = ladder[i] ?: continue
            if (same(need, current)) {
                continue
            }
            // Skip steps that are not on the wanted side of the current value.
            if (!moves(current, need, direction, lowering)) continue
            return need
        }
        return null
    }
}
