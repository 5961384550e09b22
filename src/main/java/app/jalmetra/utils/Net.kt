package app.jalmetra.utils

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * The app's shared OkHttp clients. [http] is the one client for ordinary calls; the others are
 * built from it, so they share its connection pool and threads unless they need their own.
 */
object Net {
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** For large downloads started around a game launch: no overall call limit, a slow body only fails after a long stall. */
    val launchDownload: OkHttpClient by lazy {
        http.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * A client for [parallel] chunk downloads from one host at a time: OkHttp allows only five
     * requests per host by default, and the pool keeps as many connections alive.
     */
    fun httpForParallelDownloads(parallel: Int): OkHttpClient {
        val n = parallel.coerceAtLeast(1)
        val dispatcher = Dispatcher().apply {
            maxRequests = n.coerceAtLeast(64)
            maxRequestsPerHost = n
        }
        return http.newBuilder()
            .dispatcher(dispatcher)
            .connectionPool(ConnectionPool(n, 5, TimeUnit.MINUTES))
            .build()
    }
}
