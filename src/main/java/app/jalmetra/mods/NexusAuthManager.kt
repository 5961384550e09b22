package app.jalmetra.mods

import android.content.Context
import android.net.Uri
import app.jalmetra.utils.Net
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/** The Nexus Mods account that is connected. */
data class NexusOAuthAccount(val userId: Long, val name: String, val isPremium: Boolean)

/** A sign-in that was sent to the browser and waits for its answer. */
data class NexusAuthorizationTransaction(val state: String, val codeVerifier: String, val createdAt: Long)

data class NexusAuthState(
    val connectionState: NexusConnectionState = NexusConnectionState.DISCONNECTED,
    val account: NexusOAuthAccount? = null,
    val error: NexusAuthError? = null,
)

/**
 * The Nexus Mods account connection: OAuth with PKCE through the browser, whose answer comes back
 * through the app's link receiver, with the tokens kept in a [NexusOAuthStore] and refreshed
 * before they run out.
 */
object NexusAuthManager {
    const val CLIENT_ID = "jalmetra"
    const val REDIRECT_URI = "jalmetra://nexus/oauth"
    private const val REFRESH_MARGIN_MS = 60_000L

    private val _state = MutableStateFlow(NexusAuthState())
    val state: StateFlow<NexusAuthState> = _state.asStateFlow()

    private var store: NexusOAuthStore? = null
    internal var remote: NexusOAuthRemote = HttpNexusOAuthRemote()
    internal var clock: NexusOAuthClock = SystemNexusOAuthClock.INSTANCE
    private val random = SecureRandom()
    private val refreshLock = Mutex()

    /** Reads the stored connection once per process. */
    @Synchronized
    fun attach(context: Context) {
        if (store != null) return
        val opened = PrefsNexusOAuthStore(context.applicationContext)
        store = opened
        opened.readTokens()?.let { _state.value = NexusAuthState(NexusConnectionState.CONNECTED, it.account) }
    }

    /** The address to open in the browser to connect an account. */
    fun startAuthorization(context: Context): Uri {
        attach(context)
        val pkce = NexusPkce.generate(random)
        val transaction = NexusAuthorizationTransaction(NexusPkce.generateState(random), pkce.verifier, clock.currentTimeMillis())
        store?.writeTransaction(transaction)
        _state.value = _state.value.copy(connectionState = NexusConnectionState.CONNECTING, error = null)
        return Uri.parse("${NexusLinks.usersRoot}/oauth/authorize").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("scope", "openid profile email")
            .appendQueryParameter("state", transaction.state)
            .appendQueryParameter("code_challenge", pkce.challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
    }

    fun isAuthorizationCallback(uri: Uri): Boolean = uri.toString().startsWith(REDIRECT_URI)

    /** Finishes the sign-in that [callback] answers; true when an account is now connected. */
    suspend fun completeAuthorization(context: Context, callback: Uri): Boolean {
        attach(context)
        val store = store ?: return false
        val transaction = store.readTransaction()
        val code = callback.getQueryParameter("code")
        if (transaction == null || code == null || callback.getQueryParameter("state") != transaction.state) {
            store.clearTransaction()
            _state.value = NexusAuthState(error = NexusAuthError.SIGN_IN_FAILED)
            return false
        }
        return try {
            val tokens = remote.exchangeAuthorizationCode(code, transaction.codeVerifier) as NexusStoredTokens
            val account = remote.getUserInfo(tokens.accessToken) as NexusOAuthAccount
            store.writeTokens(tokens.copy(account = account))
            store.clearTransaction()
            _state.value = NexusAuthState(NexusConnectionState.CONNECTED, account)
            true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            store.clearTransaction()
            _state.value = NexusAuthState(error = NexusAuthError.SIGN_IN_FAILED)
            false
        }
    }

    fun cancelAuthorization() {
        store?.clearTransaction()
        _state.value = _state.value.copy(
            connectionState = if (store?.readTokens() != null) NexusConnectionState.CONNECTED else NexusConnectionState.DISCONNECTED,
        )
    }

    /** Forgets the account; its tokens are revoked when the server can be reached. */
    suspend fun disconnect(context: Context) {
        attach(context)
        val tokens = store?.readTokens()
        store?.clearTokens()
        store?.clearTransaction()
        _state.value = NexusAuthState()
        if (tokens != null) runCatching { remote.revoke(tokens.refreshToken, "refresh_token") }
    }

    /** The stored access token while it is still good, without asking the server. */
    fun cachedAccessToken(): String? = store?.readTokens()
        ?.takeIf { it.accessTokenExpiresAtEpochSeconds * 1000 > clock.currentTimeMillis() }?.accessToken

    /**
     * The token to sign requests with: the account's access token (refreshed when it is about to
     * run out) when [usingAccessToken], else the API key. Null when no account is connected.
     */
    suspend fun getValidAccessToken(usingAccessToken: Boolean, apiKey: String): String? {
        if (!usingAccessToken) return apiKey
        val store = store ?: return null
        return refreshLock.withLock {
            val tokens = store.readTokens() ?: return null
            if (tokens.accessTokenExpiresAtEpochSeconds * 1000 - REFRESH_MARGIN_MS > clock.currentTimeMillis()) return tokens.accessToken
            try {
                val refreshed = (remote.refresh(tokens.refreshToken) as NexusStoredTokens).copy(account = tokens.account)
                    .let { if (it.refreshToken.isEmpty()) it.copy(refreshToken = tokens.refreshToken) else it }
                store.writeTokens(refreshed)
                refreshed.accessToken
            } catch (e: NexusApiException) {
                if (e.statusCode == 400 || e.statusCode == 401) {
                    store.clearTokens()
                    _state.value = NexusAuthState(error = NexusAuthError.SESSION_EXPIRED)
                } else {
                    _state.value = _state.value.copy(error = NexusAuthError.REFRESH_RETRY_PENDING)
                }
                null
            }
        }
    }
}

/** The OAuth server's token, user-info and revoke endpoints. */
internal class HttpNexusOAuthRemote : NexusOAuthRemote {
    override suspend fun exchangeAuthorizationCode(code: String, codeVerifier: String): Any = withContext(Dispatchers.IO) {
        tokens(
            FormBody.Builder().add("grant_type", "authorization_code").add("client_id", NexusAuthManager.CLIENT_ID)
                .add("redirect_uri", NexusAuthManager.REDIRECT_URI).add("code", code).add("code_verifier", codeVerifier).build(),
        )
    }

    override suspend fun getUserInfo(accessToken: String): Any = withContext(Dispatchers.IO) {
        val json = JSONObject(send(Request.Builder().url("${NexusLinks.usersRoot}/oauth/userinfo").header("Authorization", "Bearer $accessToken").build()))
        val roles = json.optJSONArray("membership_roles")
        val premium = roles != null && (0 until roles.length()).any { roles.optString(it) == "premium" }
        NexusOAuthAccount(json.optString("sub").toLongOrNull() ?: json.optLong("user_id"), json.optString("name"), premium)
    }

    override suspend fun refresh(refreshToken: String): Any = withContext(Dispatchers.IO) {
        tokens(FormBody.Builder().add("grant_type", "refresh_token").add("client_id", NexusAuthManager.CLIENT_ID).add("refresh_token", refreshToken).build())
    }

    override suspend fun revoke(token: String, tokenTypeHint: String): Any = withContext(Dispatchers.IO) {
        send(
            Request.Builder().url("${NexusLinks.usersRoot}/oauth/revoke").post(
                FormBody.Builder().add("client_id", NexusAuthManager.CLIENT_ID).add("token", token).add("token_type_hint", tokenTypeHint).build(),
            ).build(),
        )
        Unit
    }

    private fun tokens(form: FormBody): NexusStoredTokens {
        val json = JSONObject(send(Request.Builder().url("${NexusLinks.usersRoot}/oauth/token").post(form).build()))
        return NexusStoredTokens(
            json.getString("access_token"), json.optString("refresh_token"),
            System.currentTimeMillis() / 1000 + json.optLong("expires_in", 3600), null,
        )
    }

    private fun send(request: Request): String = Net.http.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw NexusApiException("Nexus sign-in failed (${response.code})", response.code, reason = NexusApiErrorReason.AUTHENTICATION)
        body
    }
}

/** Tokens and the pending sign-in in the app's private preferences. */
internal class PrefsNexusOAuthStore(context: Context) : NexusOAuthStore {
    private val prefs = context.getSharedPreferences("nexus_oauth", Context.MODE_PRIVATE)

    override fun clearTokens() {
        prefs.edit().remove(TOKENS).apply()
    }

    override fun clearTransaction() {
        prefs.edit().remove(TRANSACTION).apply()
    }

    override fun readTokens(): NexusStoredTokens? = prefs.getString(TOKENS, null)?.let { text ->
        runCatching {
            val json = JSONObject(text)
            val account = json.optJSONObject("account")?.let { NexusOAuthAccount(it.optLong("userId"), it.optString("name"), it.optBoolean("isPremium")) }
            NexusStoredTokens(json.getString("accessToken"), json.optString("refreshToken"), json.optLong("expiresAt"), account)
        }.getOrNull()
    }

    override fun readTransaction(): NexusAuthorizationTransaction? = prefs.getString(TRANSACTION, null)?.let { text ->
        runCatching { JSONObject(text).let { NexusAuthorizationTransaction(it.getString("state"), it.getString("verifier"), it.optLong("createdAt")) } }.getOrNull()
    }

    override fun writeTokens(nexusStoredTokens: NexusStoredTokens) {
        val account = nexusStoredTokens.account?.let { JSONObject().put("userId", it.userId).put("name", it.name).put("isPremium", it.isPremium) }
        val json = JSONObject().put("accessToken", nexusStoredTokens.accessToken).put("refreshToken", nexusStoredTokens.refreshToken)
            .put("expiresAt", nexusStoredTokens.accessTokenExpiresAtEpochSeconds).put("account", account ?: JSONObject.NULL)
        prefs.edit().putString(TOKENS, json.toString()).apply()
    }

    override fun writeTransaction(nexusAuthorizationTransaction: NexusAuthorizationTransaction) {
        val json = JSONObject().put("state", nexusAuthorizationTransaction.state).put("verifier", nexusAuthorizationTransaction.codeVerifier)
            .put("createdAt", nexusAuthorizationTransaction.createdAt)
        prefs.edit().putString(TRANSACTION, json.toString()).apply()
    }

    private companion object {
        const val TOKENS = "tokens"
        const val TRANSACTION = "transaction"
    }
}
