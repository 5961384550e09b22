package app.jalmetra.service.ubisoft

import android.content.Context
import android.webkit.WebSettings
import app.jalmetra.Crypto
import java.io.File
import java.io.IOException
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber

/**
 * Keeps the single Ubisoft session the client needs.
 *
 * The session is stored encrypted in private storage. It is created from the
 * result of a web sign-in and kept fresh by extending it in place or renewing
 * it with the remember-me ticket, as [UbisoftSessionPolicy] decides.
 */
object UbisoftAuthManager {

    /**
     * A server that answers and refuses the request. Timeouts (408) and rate
     * limiting (429) are not treated as a refusal.
     */
    internal fun isRejection(status: Int): Boolean =
        status in 400..499 && status != 408 && status != 429

    /**
     * [Rejected]: the server answered and refused the request.
     * [Failed]: the request did not get a usable answer.
     */
    sealed class SessionResult {
        data class Ok(val credentials: UbisoftCredentials) : SessionResult()

        data class Rejected(val code: Int) : SessionResult()

        data class Failed(val error: Throwable) : SessionResult()
    }

    private val http: OkHttpClient by lazy {
        OkHttpClient
            .Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    @Volatile
    private var cached: UbisoftCredentials? = null

    private fun credentialsFile(context: Context): File =
        File(context.filesDir, "ubisoft_credentials.enc")

    /**
     * The name to show in settings: the account's visible name, or the
     * e-mail when that is empty.
     */
    fun displayName(context: Context): String? = load(context)?.run { nameOnPlatform.ifEmpty { email } }

    fun logout(context: Context) {
        credentialsFile(context).delete()
        cached = null
        // forget the sessions placed for game launches
        UbisoftLaunchSupport.clearPlacedSessions(context)
    }

    fun store(context: Context, creds: UbisoftCredentials) {
        val plain = creds.toJson().toString().toByteArray(Charsets.UTF_8)
        credentialsFile(context).writeBytes(Crypto.encrypt(plain))
        cached = creds
        // The value is whole minutes, rounded toward zero: 90.5 minutes left logs 90. It goes
        // negative when the expiry has already passed.
        Timber.i(
            "Ubisoft session stored (valid for %d min)",
            (creds.expiresAt - System.currentTimeMillis()) / 60000,
        )
    }

    fun load(context: Context): UbisoftCredentials? {
        // Once loaded or stored, the cached value is returned without reading the file again. Only
        // `logout` clears it.
        cached?.let { return it }
        val file = credentialsFile(context)
        if (!file.exists()) return null
        return try {
            val json = JSONObject(String(Crypto.decrypt(file.readBytes()), Charsets.UTF_8))
            UbisoftCredentials.fromJson(json).also { cached = it }
        } catch (e: Throwable) {
            // unreadable means re-login, nothing else
            Timber.w(e, "Ubisoft credentials unreadable, discarding")
            // The file is deleted so the next load returns null instead of failing again on the
            // same bytes.
            file.delete()
            null
        }
    }

    /**
     * First login: turns the result of the web sign-in into a session, reads
     * the profile and stores the result.
     */
    suspend fun signIn(context: Context, web: UbisoftWebLogin): Result<UbisoftCredentials> =
        withContext(Dispatchers.IO) {
            // `profileId` takes the user id. This value is only passed as the fallback to the
            // session response parser and is never stored itself.
            val bootstrap = UbisoftCredentials(
                ticket = web.ticket,
                sessionId = web.sessionId,
                expiresAt = 0L,
                userId = web.userId,
                profileId = web.userId,
                nameOnPlatform = web.nameOnPlatform,
                rememberMeTicket = web.rememberMeTicket,
            )

            when (val result = createSession(context, ticketAuthorization(context, web.ticket), bootstrap)) {
                is SessionResult.Ok -> {
                    // `withProfile` never fails, so the session is stored even when the profile
                    // cannot be read.
                    val enriched = withProfile(context, result.credentials)
                    store(context, enriched)
                    Result.success(enriched)
                }
                is SessionResult.Rejected ->
                    Result.failure(IllegalStateException("Ubisoft refused the sign-in (HTTP ${result.code})"))
                is SessionResult.Failed -> Result.failure(result.error)
            }
        }

    sealed class Freshness {
        data class Ready(val credentials: UbisoftCredentials) : Freshness()

        /** A temporary problem: keep what is stored, try again later. */
        data class Unavailable(val reason: String) : Freshness()

        /** There is no usable login and only a sign-in brings it back. */
        data object NeedsSignIn : Freshness()
    }

    /**
     * Makes sure there is a usable session and hands it back.
     *
     * What a failed refresh means is decided by [UbisoftSessionPolicy]; this
     * only carries it out.
     */
    suspend fun ensureFresh(context: Context): Freshness = withContext(Dispatchers.IO) {
        val current = load(context) ?: return@withContext Freshness.NeedsSignIn
        val now = System.currentTimeMillis()
        val policy = UbisoftSessionPolicy
        val steps = policy.steps(now, current)

        // When there are no steps but the session is not fresh, the loop does nothing. The verdict
        // is then made with both rejection flags false and no cause.
        if (steps.isEmpty() && policy.isFresh(now, current)) {
            return@withContext Freshness.Ready(current)
        }

        var extendRejected = false
        var renewRejected = false
        var cause: Throwable? = null

        // Steps run in the policy's order, and the first `Ok` ends the loop. Later steps run only
        // after an earlier one was rejected or failed.
        for (step in steps) {
            val result = when (step) {
                UbisoftSessionPolicy.Step.EXTEND -> extendSession(context, current)
                UbisoftSessionPolicy.Step.RENEW ->
                    createSession(context, rememberAuthorization(context, current.rememberMeTicket), current)
            }
            when (result) {
                is SessionResult.Ok -> {
                    store(context, result.credentials)
                    Timber.i("Ubisoft session refreshed by %s", step)
                    return@withContext Freshness.Ready(result.credentials)
                }
                is SessionResult.Rejected -> {
                    Timber.w("Ubisoft session %s rejected (HTTP %d)", step, result.code)
                    when (step) {
                        UbisoftSessionPolicy.Step.EXTEND -> extendRejected = true
                        UbisoftSessionPolicy.Step.RENEW -> renewRejected = true
                    }
                }
                is SessionResult.Failed -> {
                    Timber.w(result.error, "Ubisoft session %s failed", step)
                    // Only the last failure is kept, so its message is the one shown in
                    // `Unavailable`.
                    cause = result.error
                }
            }
        }

        // The time is read again because the steps above may have taken up to the 20-second
        // timeouts per call.
        when (policy.afterFailedRefresh(System.currentTimeMillis(), current, extendRejected, renewRejected)) {
            UbisoftSessionPolicy.Verdict.USE_EXISTING -> Freshness.Ready(current)
            UbisoftSessionPolicy.Verdict.UNAVAILABLE ->
                Freshness.Unavailable(cause?.message ?: "the Ubisoft session could not be renewed")
            UbisoftSessionPolicy.Verdict.SIGN_IN_AGAIN -> {
                Timber.w("Ubisoft session can no longer be renewed, signing in again")
                // This removes the file, the cache and the placed launch sessions, so the next
                // `load` returns null.
                logout(context)
                Freshness.NeedsSignIn
            }
        }
    }

    private fun config(context: Context, key: String): String = UbisoftHelperConfig.value(context, key)

    /** Authorization header value for a session ticket. */
    private fun ticketAuthorization(context: Context, ticket: String): String =
        UbisoftHelperConfig.fill(config(context, "ubi.auth.ticket"), mapOf("ticket" to ticket))

    /** Authorization header value for the remember-me ticket. */
    private fun rememberAuthorization(context: Context, rememberMeTicket: String): String =
        UbisoftHelperConfig.fill(
            config(context, "ubi.auth.remember"),
            mapOf("ticket" to rememberMeTicket),
        )

    private fun baseRequest(context: Context, url: String, authorization: String): Request.Builder {
        val placeholders = mapOf("appId" to config(context, "ubi.app.id"))
        // the configured agent, else the WebView's default one
        val userAgent = UbisoftHelperConfig.optional(context, "ubi.http.user.agent")
            ?: runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull()
        val builder = Request.Builder().url(url)
        UbisoftHelperConfig
            .headers(
                UbisoftHelperConfig.optional(context, "ubi.http.headers"),
                placeholders,
            )
            .forEach { (name, value) -> builder.header(name, value) }
        // `header` replaces any earlier value. Authorization and User-Agent therefore override
        // anything the configured headers set.
        builder.header("Authorization", authorization)
        // With no configured or WebView agent, OkHttp's own User-Agent is sent.
        if (!userAgent.isNullOrEmpty()) {
            builder.header("User-Agent", userAgent)
        }
        return builder
    }

    /**
     * Creates a session from a credential, following one challenge if the
     * server demands it.
     *
     * The challenge flow only runs when the configuration names the header
     * it answers.
     */
    private fun createSession(context: Context, authorization: String, previous: UbisoftCredentials?): SessionResult {
        val url = config(context, "ubi.sessions.url")
        val body = config(context, "ubi.session.body")
        val challengeHeader = UbisoftHelperConfig.optional(context, "ubi.auth.challenge.header")

        return runCatching {
            val first = call(
                buildSessionRequest(context, url, authorization, body, challengeHeader, challengeValue = null),
            )
            // the challenge is answered only when the server actually asks
            val challenge = challengeHeader?.let { first.headers[it] }
            val response =
                if (challenge != null && first.status !in 200..299) {
                    // The same body and authorization are sent again, with only the challenge
                    // header added.
                    call(buildSessionRequest(context, url, authorization, body, challengeHeader, challenge))
                } else {
                    first
                }
            toResult(response, previous)
        }.getOrElse { SessionResult.Failed(it) }
    }

    private fun buildSessionRequest(
        context: Context,
        url: String,
        authorization: String,
        body: String,
        challengeHeader: String?,
        challengeValue: String?,
    ): Request {
        val request = baseRequest(context, url, authorization)
        if (challengeValue != null && challengeHeader != null) {
            request.header(challengeHeader, challengeValue)
        }
        return request.post(body.toRequestBody(JSON)).build()
    }

    /**
     * Pushes the session's expiry out in place. The ticket itself is what
     * authenticates the call.
     */
    private fun extendSession(context: Context, current: UbisoftCredentials): SessionResult {
        // The PUT carries an empty JSON body.
        val request = baseRequest(context, config(context, "ubi.sessions.url"), ticketAuthorization(context, current.ticket))
            .put("".toRequestBody(JSON))
            .build()
        return runCatching {
            toResult(call(request), current)
        }.getOrElse { SessionResult.Failed(it) }
    }

    private val JSON = "application/json".toMediaType()

    /**
     * The session response carries the tickets and expiry, not the person.
     * The e-mail and country are read from the profile once, for display.
     */
    private fun withProfile(context: Context, credentials: UbisoftCredentials): UbisoftCredentials {
        // Without a configured profile URL, the credentials pass through untouched.
        val url = UbisoftHelperConfig.optional(context, "ubi.profiles.me.url") ?: return credentials
        val sessionHeader = UbisoftHelperConfig.optional(context, "ubi.auth.session.header")
        val request = baseRequest(context, url, ticketAuthorization(context, credentials.ticket)).apply {
            if (sessionHeader != null) header(sessionHeader, credentials.sessionId)
        }.get().build()

        return runCatching {
            val response = call(request)
            // A non-2xx answer becomes the fallback below, which returns the credentials
            // unchanged.
            if (response.status !in 200..299) throw IOException("profile HTTP ${response.status}")
            val json = JSONObject(response.body)
            credentials.copy(
                email = json.optString("email").ifEmpty { credentials.email },
                country = json.optString("country").ifEmpty { json.optString("countryCode").ifEmpty { credentials.country } },
            )
        }.getOrElse { error ->
            // a profile that could not be read is not worth losing a working
            // session for
            Timber.w("Ubisoft profile not read: %s", error.message)
            credentials
        }
    }

    private class Answer(
        val status: Int,
        val body: String,
        val headers: Map<String, String>,
    )

    /**
     * `use` closes the response after its body has been read into the `Answer`.
     */
    private fun call(request: Request): Answer = http.newCall(request).execute().use { response ->
        val captured = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        response.headers.names().forEach { name ->
            captured[name] = response.header(name).orEmpty()
        }
        Answer(
            status = response.code,
            body = response.body?.string().orEmpty(),
            headers = captured,
        ).also {
            Timber.i("Ubisoft account %s -> %d", request.method, it.status)
        }
    }

    private fun toResult(answer: Answer, previous: UbisoftCredentials?): SessionResult =
        when {
            // A 2xx whose body cannot be parsed counts as `Failed`, not `Rejected`, so it never
            // counts as a refusal by the server.
            answer.status in 200..299 -> try {
                SessionResult.Ok(
                    UbisoftCredentials.fromSessionResponse(
                        json = JSONObject(answer.body),
                        now = System.currentTimeMillis(),
                        fallback = previous,
                    ),
                )
            } catch (error: Throwable) {
                SessionResult.Failed(error)
            }

            isRejection(answer.status) -> SessionResult.Rejected(answer.status)
            else -> SessionResult.Failed(IOException("HTTP ${answer.status}"))
        }
}
