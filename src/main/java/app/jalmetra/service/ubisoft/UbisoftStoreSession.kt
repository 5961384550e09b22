/*
 * Keeps one lazily opened demux connection and routes ownership and download requests over service
 * streams opened on it. It caches the owned games, the ownership token of each product, and which
 * product the download stream was initialized for. Each public call is synchronized and runs
 * inside retrying, which repeats the whole operation once after a reset. Every request resets the
 * session on any exception, so no stream or request id outlives a broken connection. Download
 * requests go through ensureDownload first, and it needs ownedGames so that the ownership service
 * is initialized on the current connection.
 */
package app.jalmetra.service.ubisoft

import app.jalmetra.service.ubisoft.UbisoftDemuxProto.Message
import app.jalmetra.service.ubisoft.UbisoftDemuxProto.OwnershipToken
import java.io.Closeable
import java.io.IOException

/**
 * A session with the Ubisoft demux services used for ownership and downloads.
 *
 * Each product's ownership token is presented to the download service before any asset URL is asked for. Tokens are
 * cached per product and refreshed when they are about to expire.
 *
 * Every failed call drops this session's connections, and the operation is retried once on a fresh connection.
 * 4xx HTTP answers are the one exception - asking again does not change them.
 */
class UbisoftStoreSession(
    private val creds: UbisoftCredentials,
    private val ownershipService: String,
    private val downloadService: String,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val connect: () -> UbisoftDemuxConnection,
) : Closeable {

    private var demux: UbisoftDemuxConnection? = null
    // Maps a service name to the stream id opened on the current demux; reset clears it together
    // with the connection.
    private val connections = HashMap<String, Long>()
    // Holds the next request id for each stream, starting at 1 for a stream that has not been used
    // yet.
    private val requestIds = HashMap<Long, Long>()

    private var owned: List<UbisoftOwnedGame>? = null
    private var ownershipReady = false
    // Holds the product whose token the download service accepted on the current connection; 0
    // means none.
    private var downloadProduct = 0L
    // Survives reset, so a token that is still valid is reused on a fresh connection.
    private val tokens = HashMap<Long, OwnershipToken>()

    @Synchronized
    fun ownedGames(): List<UbisoftOwnedGame> {
        // reset clears ownershipReady but keeps the list, so after a reconnect the initialize runs
        // again before the cached list is returned.
        owned?.takeIf { ownershipReady }?.let { return it }
        return retrying {
            val initialize = call(ownershipService) {
                UbisoftDemuxProto.ownershipInitialize(it, creds.ticket, creds.sessionId)
            }
            UbisoftDemuxProto.ownedGames(initialize)?.also {
                owned = it
                ownershipReady = true
            } ?: throw UbisoftCloudException("owned games: initialize failed")
        }
    }

    @Synchronized
    fun productConfig(productId: Long): String = retrying {
        ownedGames()
        val reply = call(ownershipService) {
            UbisoftDemuxProto.productConfigRequest(it, productId, creds.ticket, creds.sessionId)
        }
        UbisoftDemuxProto.productConfigResult(reply).orEmpty()
    }

    /**
     * The download URL set of each path, one element per path in order.
     */
    @Synchronized
    fun urls(productId: Long, paths: List<String>): List<List<String>> = retrying {
        ensureDownload(productId)
        val answer = UbisoftDemuxProto.downloadUrlsResult(
            call(downloadService) { UbisoftDemuxProto.downloadUrls(it, productId, paths) },
        ) ?: throw UbisoftCloudException("download: no URL answer")
        if (!answer.owned) throw UbisoftCloudException("download: product $productId is not owned", 403)
        if (answer.urls.size != paths.size) {
            throw UbisoftCloudException("download: ${answer.urls.size} URL sets for ${paths.size} paths")
        }
        answer.urls
    }

    private fun ensureDownload(productId: Long) {
        val cached = tokens[productId]
        if (downloadProduct == productId && cached != null && !expiring(cached)) return
        // A different product or a renewed token drops the connection, so the download service is
        // initialized again from scratch.
        if (downloadProduct != 0L) reset()
        // A cached token is replaced by a newly requested one when it expires within two minutes,
        // say expiry 1000 with now at 900.
        val token = cached?.takeUnless(::expiring) ?: ownershipToken(productId)
        val initialize = call(downloadService) { UbisoftDemuxProto.downloadInitialize(it, token.token) }
        if (!UbisoftDemuxProto.downloadInitializeResult(initialize)) {
            throw UbisoftCloudException("download: the service refused the ownership token", 403)
        }
        downloadProduct = productId
    }

    private fun ownershipToken(productId: Long): OwnershipToken {
        ownedGames()
        val reply = call(ownershipService) {
            UbisoftDemuxProto.ownershipToken(it, productId, creds.ticket, creds.sessionId)
        }
        return UbisoftDemuxProto.ownershipTokenWithExpiry(reply)?.also { tokens[productId] = it }
            ?: throw UbisoftCloudException("ownership token refused for product $productId", 403)
    }

    /** True when the token expires within the next two minutes. */
    private fun expiring(token: OwnershipToken) =
        token.expiresAtSeconds != 0L && token.expiresAtSeconds - nowSeconds() < 120

    private fun <T> retrying(call: () -> T): T = try {
        call()
    } catch (e: UbisoftCloudException) {
        // A 403 is rethrown as it is; any other failure gets one more attempt after a reset, and a
        // second failure propagates.
        if (e.httpStatus in 400..499) throw e
        reset()
        call()
    } catch (e: IOException) {
        reset()
        call()
    }

    private fun call(service: String, build: (requestId: Long) -> ByteArray): Message =
        try {
            val connection = demux ?: connect().also { demux = it }
            val stream = connections.getOrPut(service) { connection.openService(service) }
            val requestId = requestIds[stream] ?: 1L
            requestIds[stream] = requestId + 1
            val reply = connection.exchange(stream, build(requestId))
            // A reply that carries a different request id counts as a failure and resets the
            // connection.
            UbisoftDemuxProto.serviceResponse(reply, requestId)
                ?: throw UbisoftCloudException("demux: $service answered another request")
        } catch (e: Exception) {
            reset()
            throw e
        }

    private fun reset() {
        // Errors from close are ignored, so the state below is always cleared.
        demux?.let { runCatching(it::close) }
        demux = null
        connections.clear()
        requestIds.clear()
        downloadProduct = 0L
        ownershipReady = false
    }

    @Synchronized
    override fun close() = reset()
}
