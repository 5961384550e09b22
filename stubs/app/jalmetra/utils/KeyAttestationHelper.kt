// Stands in for Android hardware key attestation (a key made in the secure keystore and the
// certificate chain that vouches for it), which this machine has no hardware for: it gives no
// attestation, so a request body goes without one, as its caller allows.
package app.jalmetra.utils

/** Key attestation for requests that carry no integrity token. */
object KeyAttestationHelper {
    /** A nonce and the base64 attestation certificate chain for [audience]; null here. */
    @Suppress("UNUSED_PARAMETER")
    fun getAttestationFields(audience: String): Pair<String, List<String>>? = null
}
