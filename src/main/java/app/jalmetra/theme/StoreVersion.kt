/*
 * Decides whether a store version is newer than the installed one by comparing every digit run as
 * a number, so 1.10 beats 1.9 and missing parts count as zero.
 */
package app.jalmetra.theme

import java.math.BigInteger

object StoreVersion {
    fun isNewer(latest: String, installed: String?): Boolean {
        if (installed == null) return true
        val latestParts = Regex("\\d+").findAll(latest).map { it.value.toBigInteger() }.toList()
        val installedParts = Regex("\\d+").findAll(installed).map { it.value.toBigInteger() }.toList()
        if (latestParts.isNotEmpty() && installedParts.isNotEmpty()) {
            val n = maxOf(latestParts.size, installedParts.size)
            for (j in 0 until n) {
                val a = latestParts.getOrElse(j) { BigInteger.ZERO }
                val b = installedParts.getOrElse(j) { BigInteger.ZERO }
                if (a != b) return a > b
            }
            return false
        }
        // When either side has no digits, any trimmed difference counts as newer.
        return latest.trim() != installed.trim()
    }
}
