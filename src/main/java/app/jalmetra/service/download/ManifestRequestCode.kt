/*
 * Pairs a manifest request code with the candidate it came from, if any.
 */
package app.jalmetra.service.download

data class ManifestRequestCode(val code: Long?, val from: Int?)
