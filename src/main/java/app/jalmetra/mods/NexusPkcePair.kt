/*
 * Pairs a PKCE verifier with the challenge NexusPkce.generate derives from it.
 */
package app.jalmetra.mods

internal data class NexusPkcePair(val verifier: String, val challenge: String)
