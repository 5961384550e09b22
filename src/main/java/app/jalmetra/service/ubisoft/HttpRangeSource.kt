package app.jalmetra.service.ubisoft

import java.io.EOFException
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Range reads off a URL, so an installer can be read without downloading it in full.
 * The first 1 MB is fetched up front, which also yields the total size; reads outside
 * the buffered window refetch at least 64 KB starting at the read offset.
 */
class HttpRangeSource(private val client: OkHttpClient, private val url: String) : ByteSource {

    private val total: Long
    private var windowStart = 0L
    private var window: ByteArray

    init {
        val first = fetch(0, 1L shl 20)
        window = first.first
        total = first.second
    }

    override fun getSize(): Long = total

    override fun read(offset: Long, length: Int): ByteArray {
        // Checked before any fetch, so an out-of-range read never reaches the server.
        if (offset < 0 || offset + length > total) {
            throw EOFException("read past the end of the installer")
        }
        if (offset < windowStart || offset + length > windowStart + window.size) {
            // The new window starts at offset and spans at least 64 KB, trimmed at the end of the
            // file, so it always covers this read.
            val chunk = fetch(offset, maxOf(length, 1 shl 16).toLong().coerceAtMost(total - offset))
            windowStart = offset
            window = chunk.first
        }
        val inWindow = (offset - windowStart).toInt()
        return window.copyOfRange(inWindow, inWindow + length)
    }

    /** Returns the answer plus the file's total size, parsed out of `Content-Range`. */
    private fun fetch(offset: Long, count: Long): Pair<ByteArray, Long> {
        val request = Request.Builder()
            .url(url)
            .header("Range", "bytes=$offset-${offset + count - 1}")
            .build()
        return client.newCall(request).execute().use { response ->
            if (response.code != 206) throw IOException("range request answered ${response.code}")
            val total = response.header("Content-Range")
                ?.substringAfterLast('/')?.trim()?.toLongOrNull()
                ?: throw IOException("range answer has no total size")
            val body = response.body?.bytes() ?: throw IOException("range answer has no body")
            // The expected length is count cut to what remains: asking 1 MB of a 300 KB file must
            // return exactly 300 KB.
            if (body.size.toLong() != minOf(count, total - offset)) throw IOException("short range answer")
            Pair(body, total)
        }
    }

    /**
     * Nothing to release here; each fetch closes its own response.
     */
    override fun close() = Unit
}
