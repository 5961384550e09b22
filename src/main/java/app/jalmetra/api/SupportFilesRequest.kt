package app.jalmetra.api

import java.util.Locale
import org.json.JSONObject

/**
 * A maintainer's request for a bounded set of diagnostic files and directory listings. Parsed
 * defensively: an unusable request parses to null.
 */
internal data class SupportFilesRequest(
    val requestId: String,
    /** Free text from the maintainer, trimmed and bounded to 300 characters. */
    val note: String?,
    val files: List<Item>,
    /**
     * False when the request must not be attached: it names more than 8 entries, any entry is
     * malformed or carries a bad `maxBytes` or `depth`, two paths differ only by case, or it has
     * more than 6 listing entries. Independent of [files], so the request can still be shown.
     */
    val applicable: Boolean,
) {
    /**
     * Listing entries always carry maxBytes 0, and depth is only read from JSON for listings.
     */
    data class Item(
        val path: String,
        val why: String?,
        val maxBytes: Long,
        val list: Boolean = false,
        val depth: Int = 1,
    )

    companion object {
        /** Relative path: no leading separator, no colon, glob or other reserved characters, at most 256 chars. */
        private val PATH = Regex("^[^\\\\/:*?\"<>|][^:*?\"<>|]{0,255}$")
        private val ID = Regex("^[A-Za-z0-9-]{1,64}$")

        fun isValidId(id: String?): Boolean = id != null && ID.matches(id)

        /**
         * Accept only a safe *relative* path: no absolute paths, no control characters, no empty or
         * `.`/`..` segments, no reserved characters.
         */
        fun isSafePath(path: String): Boolean {
            if (!PATH.matches(path)) return false
            // PATH does not exclude control characters, so they are rejected here.
            if (path.any { it.code < 0x20 }) return false
            val segments = path.split('/', '\\')
            // Splitting on both separators catches "a/../b" and "a\..\b", plus the empty segments
            // from "a//b" or a trailing separator.
            return segments.all { it.isNotEmpty() && it != "." && it != ".." }
        }

        /**
         * Returns null when the card is unusable (bad version, bad/missing requestId, empty file list,
         * or no usable entry among the first 8).
         */
        fun parse(json: JSONObject?): SupportFilesRequest? {
            if (json == null || json.optInt("v", 0) != 1) return null
            // Numeric or boolean ids are coerced to text before the id check.
            val requestId = json.cardText("requestId")?.takeIf { isValidId(it) } ?: return null
            val arr = json.optJSONArray("files") ?: return null
            if (arr.length() == 0) return null
            // Over-long lists and malformed entries still parse, but make the request inapplicable.
            var requestValid = arr.length() <= 8
            val items = mutableListOf<Item>()
            // Only the first 8 entries are kept.
            for (i in 0 until minOf(arr.length(), 8)) {
                val o = arr.optJSONObject(i)
                val path = o?.cardText("path")
                val isList = o != null && o.optBoolean("list", false)
                // A listing entry may also name the root itself as ".".
                if (o == null || path == null || !(isSafePath(path) || (isList && path == "."))) { requestValid = false; continue }
                if (isList) {
                    val depth = o.optInt("depth", 1)
                    if (depth !in 1..2) requestValid = false
                    // An out-of-range depth is still stored, clamped, so 3 becomes 2 and 0 becomes
                    // 1.
                    items.add(Item(path, cardClean(o.cardText("why"), 200), 0L, true, depth.coerceIn(1, 2)))
                } else {
                    // A missing maxBytes defaults to the 2 GiB ceiling.
                    val maxBytes = if (o.has("maxBytes") && !o.isNull("maxBytes")) o.optLong("maxBytes", -1L) else 2147483648L
                    if (maxBytes <= 0L) requestValid = false
                    // Oversized values clamp without making the request inapplicable, so
                    // 5368709120 becomes 2147483648. Non-positive values become 0.
                    val clamped = maxBytes.coerceIn(0L, 2147483648L)
                    items.add(Item(path, cardClean(o.cardText("why"), 200), clamped))
                }
            }
            // Null when every kept entry was rejected. Entries past the eighth are never examined.
            if (items.isEmpty()) return null
            // Paths that differ only by case count as duplicates.
            val collides = items.groupBy { it.path.lowercase(Locale.ROOT) }.any { it.value.size > 1 }
            if (collides) requestValid = false
            // At most 6 listing entries per request.
            val listCount = items.count { it.list }
            val applicable = if (listCount > 6) false else requestValid
            return SupportFilesRequest(requestId, cardClean(json.cardText("note"), 300), items, applicable)
        }
    }
}
