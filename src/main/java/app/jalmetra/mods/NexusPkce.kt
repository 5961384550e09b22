/*
 * Produces PKCE verifier and challenge pairs and state values from a caller-supplied SecureRandom.
 * Verifier and state each come from 32 random bytes encoded as unpadded URL-safe Base64.
 */
package app.jalmetra.mods

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** Nexus **PKCE** helpers. */
internal object NexusPkce {
    fun generate(random: SecureRandom): NexusPkcePair {
        val verifier = random.randomUrlSafeString()
        // SHA-256 yields 32 bytes, so the challenge, like the verifier, is 43 characters without
        // padding.
        val challenge = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII))
            .base64Url()
        return NexusPkcePair(verifier, challenge)
    }

    fun generateState(random: SecureRandom): String = random.randomUrlSafeString()

    private fun SecureRandom.randomUrlSafeString(): String {
        val bytes = ByteArray(32)
        nextBytes(bytes)
        return bytes.base64Url()
    }

    private fun ByteArray.base64Url(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(this)
}
