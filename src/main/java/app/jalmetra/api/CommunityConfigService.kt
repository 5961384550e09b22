package app.jalmetra.api

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Source of the community-shared configs that the community configs dialog lists, on the app's
 * web API. It keeps the pages read for the dialog, so paging back does not ask the server again;
 * [clearConfigCache] drops them before a refresh or a retry. A failed call throws
 * [CommunityConfigApiException].
 */
class CommunityConfigService {
    private val pages = ConcurrentHashMap<String, CommunityConfigPage>()

    fun clearConfigCache() {
        pages.clear()
    }

    /**
     * The community's entry for the game [appId] ("STORE_id") named [name], with the entries of
     * this device ([model], [gpu]); null when the community has no such game.
     */
    suspend fun findGame(appId: String, name: String, model: String, gpu: String): CommunityGame? {
        val url = endpoint("game").addQueryParameter("app_id", appId).addQueryParameter("name", name)
            .addQueryParameter("model", model).addQueryParameter("gpu", gpu).build()
        val json = get(url) ?: return null
        return CommunityGame(json.getLong("id"), json.getString("name"), devices(json.optJSONArray("devices")))
    }

    /**
     * Page [page] (from 1) of [game]'s runs in [sort] order, narrowed by [scope] ("device", "gpu" or
     * "compatible") to this device's [model] or [gpu].
     */
    suspend fun runs(
        game: CommunityGame,
        sort: CommunityConfigSort,
        page: Int,
        scope: String,
        model: String,
        gpu: String,
    ): CommunityConfigPage {
        val url = endpoint("configs").addQueryParameter("game_id", game.id.toString())
            .addQueryParameter("sort", sort.wireId).addQueryParameter("page", page.toString())
            .addQueryParameter("scope", scope).addQueryParameter("model", model)
            .addQueryParameter("gpu", gpu).build()
        pages[url.toString()]?.let { return it }
        val json = get(url) ?: throw CommunityConfigApiException("No configs for this game", 404)
        val runs = json.optJSONArray("runs") ?: JSONArray()
        return CommunityConfigPage(
            runs = (0 until runs.length()).map { run(runs.getJSONObject(it)) },
            total = json.optInt("total", runs.length()),
            page = json.optInt("page", page),
            hasMore = json.optBoolean("has_more", false),
        ).also { pages[url.toString()] = it }
    }

    private fun endpoint(path: String): HttpUrl.Builder =
        "${JalmeTraApi.BASE_URL}/api/community/$path".toHttpUrl().newBuilder()

    // The answer's JSON object; null for a 404, which says the thing asked for does not exist.
    private suspend fun get(url: HttpUrl): JSONObject? = withContext(Dispatchers.IO) {
        try {
            JalmeTraApi.httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (response.code == 404) return@withContext null
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw CommunityConfigApiException("The community server answered ${response.code}", response.code)
                }
                JSONObject(text)
            }
        } catch (e: JSONException) {
            throw CommunityConfigApiException("The community server sent an unreadable answer", cause = e)
        } catch (e: CommunityConfigApiException) {
            throw e
        } catch (e: IOException) {
            throw CommunityConfigApiException(e.message ?: "No connection to the community server", cause = e)
        }
    }

    private fun devices(array: JSONArray?): List<CommunityConfigDevice> =
        (0 until (array?.length() ?: 0)).map { device(array!!.getJSONObject(it)) }

    private fun device(json: JSONObject) = CommunityConfigDevice(
        id = json.optInt("id"),
        model = json.optString("model"),
        gpu = json.optString("gpu"),
        androidVersion = json.optString("android_version"),
        soc = json.optString("soc"),
    )

    private fun run(json: JSONObject) = CommunityConfigRun(
        id = json.getLong("id"),
        rating = json.optInt("rating"),
        averageFps = json.optDouble("avg_fps").takeIf { !it.isNaN() },
        tags = json.optJSONArray("tags")?.let { tags -> (0 until tags.length()).map { tags.getString(it) } }.orEmpty(),
        notes = json.optString("notes"),
        config = Json.parseToJsonElement((json.optJSONObject("config") ?: JSONObject()).toString()).jsonObject,
        createdAt = json.optString("created_at"),
        appVersion = json.optString("app_version"),
        sessionLengthSeconds = json.optLong("session_length_s", -1L).takeIf { it >= 0 },
        gameStore = json.optString("game_store"),
        device = device(json.optJSONObject("device") ?: JSONObject()),
    )
}

/** A run's key in the dialog's list: one shared config appears once however many pages carry it. */
fun CommunityConfigRun.communityIdentityKey(): String = "run-$id"
