/*
 * Remote OAuth calls that exchange an authorization code plus its PKCE verifier, fetch user info,
 * and refresh or revoke tokens; each call is asynchronous and takes a Kotlin Continuation.
 */
package app.jalmetra.mods;

import kotlin.coroutines.Continuation;

public interface NexusOAuthRemote {
    Object exchangeAuthorizationCode(String code, String codeVerifier, Continuation continuation);

    Object getUserInfo(String accessToken, Continuation continuation);

    Object refresh(String refreshToken, Continuation continuation);

    Object revoke(String token, String tokenTypeHint, Continuation continuation);
}
