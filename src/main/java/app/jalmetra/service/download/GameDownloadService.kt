package app.jalmetra.service.download

/**
 * Picks the request code from the answers collected so far: the first non-null, non-zero
 * code; `0L` when every answer returned zero; otherwise `null`.
 */
fun pickManifestRequestCode(answers: List<Pair<Int, Long?>>): Long? {
    // Earlier answers were all null or zero, so any usable code found here comes from the newest
    // answer.
    answers.firstOrNull { it.second != null && it.second != 0L }?.let { return it.second }
    // Without isNotEmpty, all() is true on an empty list and would give 0L.
    return if (answers.isNotEmpty() && answers.all { it.second == 0L }) 0L else null
}

/**
 * Walk manifest-ID candidates in preference order, returning the FIRST that
 * yields a usable (non-null, non-zero) request code together with the candidate
 * it came from. When no candidate yields one, returns the code picked from all
 * answers with `from = null`.
 */
suspend fun firstManifestRequestCode(
    tries: List<Int>,
    requestCodeFor: suspend (Int) -> Long?,
): ManifestRequestCode {
    val answers = ArrayList<Pair<Int, Long?>>()
    for (t in tries) {
        answers.add(t to requestCodeFor(t))
        val code = pickManifestRequestCode(answers)
        // from is t only because the checked code must come from t's answer.
        if (code != null && code != 0L) return ManifestRequestCode(code = code, from = t)
    }
    // Empty tries give null; 0L only when every try answered zero.
    return ManifestRequestCode(code = pickManifestRequestCode(answers), from = null)
}
