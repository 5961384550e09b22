/*
 * Holds a CssSheet with two String-to-nullable-String resolver functions.
 */
package app.jalmetra.theme

class SourceSheet(
    val sheet: CssSheet,
    val resolveUrl: (String) -> String?,
    val resolveFont: (String) -> String?,
)
