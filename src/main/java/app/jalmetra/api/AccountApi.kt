package app.jalmetra.api

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import app.jalmetra.PrefManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

/**
 * The person's account on the app's web API: device-code sign-in, the account and its plan,
 * checkouts, the subscription portal and the Play purchase sync. The session is the pair of
 * tokens kept encrypted through [PrefManager]; [account] holds the account last read.
 */
object AccountApi {
    private const val TAG = "AccountApi"

    private val JSON = "application/json".toMediaType()

    /** A started device-code sign-in: the codes, where the user code is entered, and its timing in seconds. */
    data class DeviceStart(
        val deviceCode: String,
        val userCode: String,
        val verificationUrl: String,
        val expiresIn: Int,
        val interval: Int,
    )

    /**
     * The signed-in account. [tier] is the plan ("none" when free, else "basic", "pro" or
     * "patron"); [trialAvailable] tells whether the one-time AI-optimize trial is left.
     */
    data class Account(val id: String, val tier: String?, val trialAvailable: Boolean)

    /** A guest checkout: the page to pay on, and the device sign-in that the payment approves. */
    data class GuestCheckout(val url: String, val start: DeviceStart)

    /** The answer to one poll of a device sign-in. */
    sealed class PollResult {
        /** Approved; the session is stored. [account] is null when the answer did not carry it. */
        data class SignedIn(val account: Account?) : PollResult()

        data object Pending : PollResult()

        /** The server asks for slower polling; null when it names no wait. */
        data class SlowDown(val retryAfterSeconds: Long?) : PollResult()

        data object Expired : PollResult()

        /** Any other answer: its HTTP status, or 0 when none came. */
        data class Failure(val code: Int) : PollResult()
    }

    private val current = mutableStateOf<Account?>(null)

    /** The account last read from the server; null while signed out or before it is loaded. */
    val account: State<Account?> = current

    // One token refresh at a time: a caller that waited takes the token the first one got.
    private val refreshLock = Mutex()

    /**
     * Whether a session is stored. A refresh token that no longer decrypts counts as none, and it
     * is dropped, so the stored state agrees with this answer.
     */
    suspend fun loadSignedInState(): Boolean = withContext(Dispatchers.IO) {
        val signedIn = PrefManager.jalmeTraRefreshToken != null
        if (!signedIn) endSession()
        signedIn
    }

    /** The stored access token; with only a refresh token kept, a new one is asked for. Null while signed out. */
    suspend fun currentAccessTokenOrNull(): String? = withContext(Dispatchers.IO) {
        PrefManager.jalmeTraAccessToken ?: refresh(stale = null)
    }

    /**
     * A new access token after the server refused [stale]. When another call has already replaced
     * [stale], its token is given without a second refresh. Null when there is no session or it
     * could not be renewed; a session whose refresh token the server refuses is ended.
     */
    suspend fun refreshedAccessTokenOrNull(stale: String): String? = refresh(stale)

    private suspend fun refresh(stale: String?): String? = refreshLock.withLock {
        withContext(Dispatchers.IO) {
            val stored = PrefManager.jalmeTraAccessToken
            if (stored != null && stored != stale) return@withContext stored
            val refreshToken = PrefManager.jalmeTraRefreshToken ?: return@withContext null
            val request = Request.Builder()
                .url("${JalmeTraApi.BASE_URL}/api/auth/refresh")
                .post(JSONObject().put("refresh_token", refreshToken).toString().toRequestBody(JSON))
                .build()
            try {
                val (code, text) = JalmeTraApi.httpClient.newCall(request).execute().use { it.code to bodyOf(it) }
                when (code) {
                    in 200..299 -> {
                        val json = JSONObject(text)
                        val access = json.getString("access_token")
                        // The server may hand out a new refresh token; otherwise the old one stays.
                        PrefManager.saveJalmeTraTokens(access, SupportApi.str(json, "refresh_token") ?: refreshToken)
                        access
                    }
                    400, 401, 403 -> {
                        Timber.tag(TAG).i("Session refused by the server (HTTP $code), signing out")
                        endSession()
                        null
                    }
                    else -> {
                        Timber.tag(TAG).w("Token refresh HTTP $code")
                        null
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Tokens are secrets, so only the kind of failure is logged.
                Timber.tag(TAG).w("Token refresh failed: ${e.javaClass.simpleName}")
                null
            }
        }
    }

    /**
     * Sends the request [build] makes with the bearer token and hands the answer to [read] (the
     * response is closed afterwards). A 401 renews the token once and sends again. Null when signed
     * out, or when the session could not be renewed; network failures are thrown.
     */
    suspend fun <T> sendAuthorized(
        build: Request.Builder.() -> Request.Builder,
        read: (Response) -> T,
    ): T? = withContext(Dispatchers.IO) {
        val token = currentAccessTokenOrNull() ?: return@withContext null
        val first = JalmeTraApi.httpClient.newCall(authorized(build, token)).execute()
        if (first.code != 401) return@withContext first.use(read)
        first.close()
        val fresh = refreshedAccessTokenOrNull(token) ?: return@withContext null
        JalmeTraApi.httpClient.newCall(authorized(build, fresh)).execute().use(read)
    }

    private fun authorized(build: Request.Builder.() -> Request.Builder, token: String): Request =
        build(Request.Builder()).header("Authorization", "Bearer $token").build()

    /** Starts a device sign-in: the code to show, where the user enters it, and how long it lasts. */
    suspend fun startDeviceSignIn(): ApiResult<DeviceStart> = try {
        val request = JalmeTraApi.buildPostRequest("${JalmeTraApi.BASE_URL}/api/auth/device/start", JSONObject())
        val (code, text) = withContext(Dispatchers.IO) {
            JalmeTraApi.httpClient.newCall(request).execute().use { it.code to bodyOf(it) }
        }
        if (code in 200..299) {
            ApiResult.Success(text).parsed { deviceStartOf(JSONObject(it)) }
        } else {
            Timber.tag(TAG).w("device sign-in start HTTP $code")
            ApiResult.HttpError(code, errorOf(text))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.tag(TAG).w("device sign-in start failed: ${e.javaClass.simpleName}")
        ApiResult.NetworkError(e)
    }

    /** Ends the session on this device: the stored tokens and the account go. */
    suspend fun signOut() = endSession()

    /**
     * Asks once whether the device sign-in for [deviceCode] was approved. On approval the tokens
     * are stored, and the account too when the answer carries it.
     */
    suspend fun pollDeviceSignIn(deviceCode: String): PollResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${JalmeTraApi.BASE_URL}/api/auth/device/token")
            .post(JSONObject().put("device_code", deviceCode).toString().toRequestBody(JSON))
            .build()
        try {
            val (code, text, retryAfter) = JalmeTraApi.httpClient.newCall(request).execute().use {
                Triple(it.code, bodyOf(it), it.header("Retry-After")?.toLongOrNull())
            }
            val json = runCatching { JSONObject(text) }.getOrNull()
            val access = json?.let { SupportApi.str(it, "access_token") }
            val refreshToken = json?.let { SupportApi.str(it, "refresh_token") }
            when {
                code in 200..299 && access != null && refreshToken != null -> {
                    PrefManager.saveJalmeTraTokens(access, refreshToken)
                    val signedIn = json?.optJSONObject("account")?.let(::parseAccount)
                    if (signedIn != null) current.value = signedIn
                    PollResult.SignedIn(signedIn)
                }
                code == 429 -> PollResult.SlowDown(retryAfter)
                // The device-flow errors: the code is not approved yet, polled too fast, or ran out.
                else -> when (json?.let { SupportApi.str(it, "error") }) {
                    "authorization_pending" -> PollResult.Pending
                    "slow_down" -> PollResult.SlowDown(retryAfter ?: json?.optLong("interval")?.takeIf { it > 0 })
                    "expired_token" -> PollResult.Expired
                    else -> PollResult.Failure(code)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w("Device sign-in poll failed: ${e.javaClass.simpleName}")
            PollResult.Failure(0)
        }
    }

    /** Reads the signed-in account and keeps it in [account]. */
    suspend fun fetchAccount(): ApiResult<Account> =
        authorizedCall("account") { url("${JalmeTraApi.BASE_URL}/api/account").get() }
            .parsed { parseAccount(JSONObject(it)) }
            .also { if (it is ApiResult.Success) current.value = it.data }

    /** The web checkout page for [tierId] on the signed-in account; 409 when it already has a plan. */
    suspend fun createCheckout(tierId: String): ApiResult<String> =
        authorizedCall("checkout") { url("${JalmeTraApi.BASE_URL}/api/billing/checkout").post(jsonBody("tier", tierId)) }
            .parsed { JSONObject(it).getString("url") }

    /**
     * A checkout for a signed-out person: the page to pay on, and a device sign-in that the
     * payment approves, so the plan lands on the account the payment makes.
     */
    suspend fun createGuestCheckout(tierId: String): ApiResult<GuestCheckout> = try {
        val request = JalmeTraApi.buildPostRequest(
            "${JalmeTraApi.BASE_URL}/api/billing/guest-checkout",
            JSONObject().put("tier", tierId),
        )
        val (code, text) = withContext(Dispatchers.IO) {
            JalmeTraApi.httpClient.newCall(request).execute().use { it.code to bodyOf(it) }
        }
        if (code in 200..299) {
            ApiResult.Success(text).parsed { body ->
                val json = JSONObject(body)
                GuestCheckout(json.getString("url"), deviceStartOf(json))
            }
        } else {
            Timber.tag(TAG).w("guest checkout HTTP $code")
            ApiResult.HttpError(code, errorOf(text))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.tag(TAG).w("guest checkout failed: ${e.javaClass.simpleName}")
        ApiResult.NetworkError(e)
    }

    /** The subscription portal page of the signed-in account; 409 when it has no subscription. */
    suspend fun createPortal(): ApiResult<String> =
        authorizedCall("portal") { url("${JalmeTraApi.BASE_URL}/api/billing/portal").post(JSONObject().toString().toRequestBody(JSON)) }
            .parsed { JSONObject(it).getString("url") }

    /** Has the server read the account's Play subscription again; the account it answers with is kept. */
    suspend fun syncPlay(): ApiResult<Account> =
        authorizedCall("play sync") { url("${JalmeTraApi.BASE_URL}/api/billing/play/sync").post(JSONObject().toString().toRequestBody(JSON)) }
            .parsed { parseAccount(JSONObject(it)) }
            .also { if (it is ApiResult.Success) current.value = it.data }

    /** An authorized call whose 2xx body is handed on as text; signed out gives HttpError(401, "not_signed_in"). */
    private suspend fun authorizedCall(what: String, build: Request.Builder.() -> Request.Builder): ApiResult<String> = try {
        val raw = sendAuthorized(build) { it.code to bodyOf(it) }
        when {
            raw == null -> ApiResult.HttpError(401, "not_signed_in")
            raw.first in 200..299 -> ApiResult.Success(raw.second)
            else -> {
                Timber.tag(TAG).w("$what HTTP ${raw.first}")
                ApiResult.HttpError(raw.first, errorOf(raw.second))
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.tag(TAG).w("$what failed: ${e.javaClass.simpleName}")
        ApiResult.NetworkError(e)
    }

    /** A body that does not parse becomes a NetworkError; errors pass through. */
    private inline fun <T> ApiResult<String>.parsed(transform: (String) -> T): ApiResult<T> = when (this) {
        is ApiResult.Success -> try {
            ApiResult.Success(transform(data))
        } catch (e: Exception) {
            Timber.tag(TAG).w("Bad response: ${e.javaClass.simpleName}")
            ApiResult.NetworkError(e)
        }
        is ApiResult.HttpError -> this
        is ApiResult.NetworkError -> this
    }

    private suspend fun endSession() {
        PrefManager.clearJalmeTraTokens()
        current.value = null
    }

    private fun bodyOf(response: Response): String = response.body?.string().orEmpty()

    private fun jsonBody(key: String, value: String) = JSONObject().put(key, value).toString().toRequestBody(JSON)

    /** The error code of an error body, else its first 200 characters. */
    private fun errorOf(text: String): String =
        runCatching { SupportApi.str(JSONObject(text), "error") }.getOrNull() ?: text.take(200)

    private fun parseAccount(json: JSONObject) = Account(
        id = json.getString("id"),
        tier = SupportApi.str(json, "tier"),
        trialAvailable = json.optBoolean("trial_available", false),
    )

    private fun deviceStartOf(json: JSONObject) = DeviceStart(
        deviceCode = json.getString("device_code"),
        userCode = json.getString("user_code"),
        verificationUrl = json.getString("verification_url"),
        expiresIn = json.optInt("expires_in", 600),
        interval = json.optInt("interval", 5),
    )
}
