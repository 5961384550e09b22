/*
 * Reads helper settings from the extracted properties file and builds request strings from them.
 * The Properties object is loaded on first use and kept in a volatile field until reset clears it,
 * which happens after a fresh extraction. Lookups trim values and treat blank ones as missing.
 * Templates use {name} placeholders that fill substitutes, both for header specs and the login
 * URL.
 */
package app.jalmetra.service.ubisoft

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.util.Properties

object UbisoftHelperConfig {
    @Volatile
    private var cached: Properties? = null

    /**
     * Two threads finding the cache empty may each load the file; whichever assignment lands last
     * is kept.
     */
    private fun properties(file: File) = cached ?: UbisoftHelperArchive.loadConfig(file).also { cached = it }

    fun value(context: Context, name: String): String = properties(context.filesDir).value(name)
    fun optional(context: Context, name: String): String? = properties(context.filesDir).optional(name)

    internal fun Properties.value(name: String): String = optional(name)
        ?: error("Ubisoft helper configuration is missing $name")

    internal fun Properties.optional(name: String): String? =
        getProperty(name)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Replaces every "{name}" in map order, and unknown placeholders stay as written; "a={x}" with
     * x=1 gives "a=1".
     */
    fun fill(template: String, values: Map<String, String>): String =
        values.entries.fold(template) { current, (name, value) -> current.replace("{$name}", value) }

    /**
     * A null spec gives an empty list, and segments without a colon or with a blank name are
     * dropped. Only the first colon splits, so "A: {x}|bad" with x=1 gives [("A","1")].
     */
    internal fun headers(spec: String?, values: Map<String, String>) = spec.orEmpty()
        .split('|')
        .mapNotNull { header ->
            val name = header.substringBefore(':', "").trim()
            if (name.isEmpty()) null else name to fill(header.substringAfter(':').trim(), values)
        }

    fun loginUrl(context: Context, language: String): String = loginUrl(properties(context.filesDir), language)

    /**
     * Each value is URL-encoded before substitution, and any missing key throws.
     */
    internal fun loginUrl(p: Properties, language: String): String = fill(
        p.value("ubi.web.login.url"),
        mapOf(
            "appId" to p.value("ubi.web.app.id").enc(),
            "genomeId" to p.value("ubi.web.genome.id").enc(),
            "lang" to language.enc(),
            "nextUrl" to p.value("ubi.web.next.url").enc(),
        ),
    )

    /**
     * URLEncoder uses form encoding, so spaces become '+'.
     */
    private fun String.enc() = URLEncoder.encode(this, "UTF-8")

    internal fun reset() {
        cached = null
    }
}
