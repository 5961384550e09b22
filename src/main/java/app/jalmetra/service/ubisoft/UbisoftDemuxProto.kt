/*
 * Builds and reads the protobuf messages of a multiplexed demux connection by hand, without
 * generated classes. Writer appends tagged fields to a byte buffer and nests a sub-message by
 * writing another Writer's bytes into a length-delimited field. Message.parse turns bytes back
 * into a flat field list, which getters search by field number. Up messages put requests under top
 * field 1 and service data under top field 2, with service payloads wrapped in a 4-byte big-endian
 * length frame. parseDown and the result functions walk the same nesting back down to ids, status
 * flags, tokens and URLs, and serviceResponse matches a reply to its request id.
 */
package app.jalmetra.service.ubisoft

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.WireFormat
import java.io.ByteArrayOutputStream

/**
 * Protobuf messages for the Ubisoft demux connection and the services carried over it
 * (ownership, cloud save and download URLs).
 */
object UbisoftDemuxProto {

    /** Protobuf message builder. */
    class Writer {
        /**
         * Each Writer owns its own buffer; CodedOutputStream buffers internally, so bytes reach
         * `buffer` only when toByteArray flushes.
         */
        private val buffer = ByteArrayOutputStream()
        private val out = CodedOutputStream.newInstance(buffer)
        /**
         * Fields are written in call order, and calling again with the same number adds another
         * occurrence instead of replacing the first.
         */
        fun uint(field: Int, value: Long): Writer {
            out.writeUInt64(field, value)
            return this
        }
        /**
         * A false flag still writes the field with value 0; for example flag(4, false) emits tag 4
         * followed by 0.
         */
        fun flag(field: Int, value: Boolean): Writer = uint(field, if (value) 1 else 0)
        fun string(field: Int, value: String): Writer {
            out.writeString(field, value)
            return this
        }
        fun bytes(field: Int, value: ByteArray): Writer {
            out.writeByteArray(field, value)
            return this
        }
        /** A sub-message (possibly empty). */
        fun message(field: Int, inner: Writer): Writer = bytes(field, inner.toByteArray())
        /**
         * Can be called more than once: each call flushes and returns a fresh copy of everything
         * written so far, which is how message() embeds an inner Writer.
         */
        fun toByteArray(): ByteArray {
            out.flush()
            return buffer.toByteArray()
        }
    }

    /**
     * For wire type 0 the value is in varint and data is null; for wire type 2 varint is 0 and
     * data holds the raw bytes of a string, sub-message or packed list.
     */
    class Field(val number: Int, val wireType: Int, val varint: Long, val data: ByteArray?)

    /**
     * Fields stay in wire order, duplicates included; single-value getters return the first match,
     * and a missing field reads as 0 or null, which callers treat as unset.
     */
    class Message(private val fields: List<Field>) {
        fun has(number: Int): Boolean = fields.any { it.number == number }
        /**
         * Only wire type 0 counts, so a length-delimited field with the same number reads as 0.
         */
        fun uint(number: Int): Long =
            fields.firstOrNull { it.number == number && it.wireType == 0 }?.varint ?: 0L
        /**
         * Takes the first field that carries bytes and passes over varint fields with the same
         * number.
         */
        fun bytes(number: Int): ByteArray? = fields.firstOrNull { it.number == number && it.data != null }?.data
        fun string(number: Int): String? = bytes(number)?.decodeToString()
        /**
         * The sub-message is parsed again on every call; nothing is cached.
         */
        fun message(number: Int): Message? = bytes(number)?.let { parse(it) }
        fun allBytes(number: Int): List<ByteArray> =
            fields.filter { it.number == number }.mapNotNull { it.data }
        fun allMessages(number: Int): List<Message> = allBytes(number).map { parse(it) }
        /** Repeated uint64 values, either one varint per field or packed. */
        fun uints(number: Int): List<Long> = fields
            .filter { it.number == number }
            .flatMap { field ->
                val data = field.data
                // A varint occurrence adds its value, and a length-delimited one is read as packed
                // varints until its bytes run out; for example data 03 8E 02 gives [3, 270].
                if (data == null) {
                    listOf(field.varint)
                } else {
                    val stream = com.google.protobuf.CodedInputStream.newInstance(data)
                    buildList { while (!stream.isAtEnd) add(stream.readUInt64()) }
                }
            }

        companion object {
            /** Keeps varint and length-delimited fields; other wire types are skipped. */
            fun parse(data: ByteArray): Message {
                val stream = CodedInputStream.newInstance(data)
                val fields = mutableListOf<Field>()
                while (true) {
                    // readTag returns 0 at end of input, which ends the loop; malformed input
                    // makes the stream throw, and parse does not catch it.
                    val tag = stream.readTag()
                    if (tag == 0) return Message(fields)
                    val number = WireFormat.getTagFieldNumber(tag)
                    when (WireFormat.getTagWireType(tag)) {
                        0 -> fields.add(Field(number, 0, stream.readUInt64(), null))
                        2 -> fields.add(Field(number, 2, 0, stream.readByteArray()))
                        else -> stream.skipField(tag)
                    }
                }
            }
        }
    }

    // ---- length-prefixed framing of service messages carried in demux data ----

    fun frame(message: ByteArray): ByteArray {
        // The size goes first as 4 bytes, most significant first; a 300-byte message gets the
        // header 00 00 01 2C.
        val n = message.size
        return byteArrayOf(
            (n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()
        ) + message
    }

    /**
     * Each byte is masked with 0xFF before shifting so negative Byte values do not sign-extend;
     * the caller must pass at least 4 bytes.
     */
    fun frameLength(header: ByteArray): Long =
        (header[0].toLong() and 0xFF shl 24) or (header[1].toLong() and 0xFF shl 16) or
            (header[2].toLong() and 0xFF shl 8) or (header[3].toLong() and 0xFF)

    fun unframe(framed: ByteArray): ByteArray? {
        // Accepts exactly one whole frame: the header length must equal the remaining byte count,
        // so truncated or concatenated frames give null.
        if (framed.size < 4 || frameLength(framed) != (framed.size - 4).toLong()) return null
        return framed.copyOfRange(4, framed.size)
    }

    // ---- Up messages ----

    fun clientVersion(version: Long): ByteArray =
        Writer().message(2, Writer().message(4, Writer().uint(1, version))).toByteArray()

    /**
     * The ticket sits one level deeper, at field 3 of a sub-message in field 1, next to the client
     * id in field 2.
     */
    fun authenticate(requestId: Long, ticket: String, clientId: String): ByteArray {
        val authInfo = Writer()
            .message(1, Writer().string(3, ticket))
            .string(2, clientId)
            .flag(4, false)
        // The request id in field 1 lets the matching response be recognised by parseDown's
        // requestId.
        val auth = Writer().uint(1, requestId).message(2, authInfo)
        return Writer().message(1, auth).toByteArray()
    }

    fun openConnection(requestId: Long, service: String): ByteArray {
        // The service name goes in field 2 of a sub-message at field 3.
        val connection = Writer().uint(1, requestId).message(3, Writer().string(2, service))
        return Writer().message(1, connection).toByteArray()
    }

    /**
     * The service message is framed before it is stored, and parseDown reverses the nesting (top
     * field 2, then field 1) and the framing.
     */
    fun data(connectionId: Long, serviceMessage: ByteArray): ByteArray {
        val demuxData = Writer().uint(1, connectionId).bytes(2, frame(serviceMessage))
        return Writer().message(2, Writer().message(1, demuxData)).toByteArray()
    }

    // ---- Down messages ----

    class Down(
        val response: Message?,
        val requestId: Long,
        val dataConnection: Long?,
        val data: ByteArray?,
        val closedConnection: Long?,
        val outdated: Boolean,
    )

    /**
     * Reads both the response branch (field 1) and the demux branch (field 2); whichever is absent
     * yields nulls, and requestId is 0 when there is no response.
     */
    fun parseDown(message: ByteArray): Down {
        val top = Message.parse(message)
        val response = top.message(1)
        val demux = top.message(2)
        val dataInner = demux?.message(1)
        return Down(
            response = response,
            requestId = response?.uint(1) ?: 0L,
            dataConnection = dataInner?.uint(1),
            data = dataInner?.bytes(2)?.let { unframe(it) },
            closedConnection = demux?.message(2)?.uint(1),
            outdated = demux != null && demux.has(5),
        )
    }

    /**
     * present is false when the response has no field 2, and all other flags are then false.
     */
    class AuthResult(val present: Boolean, val success: Boolean, val expired: Boolean, val banned: Boolean)

    fun authenticateResult(response: Message): AuthResult {
        val r = response.message(2) ?: return AuthResult(false, false, false, false)
        /**
         * Each flag is true for any non-zero varint.
         */
        return AuthResult(true, r.uint(1) != 0L, r.uint(2) != 0L, r.uint(3) != 0L)
    }

    /** Connection id from response field 3, or null when it does not report success. */
    fun openConnectionResult(response: Message): Long? {
        // Field 2 of the peer message is the success flag; the connection id in field 1 is
        // returned only when that flag is non-zero.
        val peer = response.message(3) ?: return null
        return if (peer.uint(2) != 0L) peer.uint(1) else null
    }

    // ---- Ownership service ----

    private fun ownershipRequest(inner: Writer, ticket: String, sessionId: String): ByteArray {
        // Adds the ticket and any non-empty session id to the caller's Writer itself, then wraps
        // it under field 1.
        inner.string(30, ticket)
        if (sessionId.isNotEmpty()) inner.string(31, sessionId)
        return Writer().message(1, inner).toByteArray()
    }

    fun ownershipInitialize(requestId: Long, ticket: String, sessionId: String): ByteArray {
        // The initialize body is a sub-message at field 2 holding flag 2 set to true and the value
        // 7 in field 3.
        val init = Writer().uint(1, requestId).message(2, Writer().flag(2, true).uint(3, 7))
        return ownershipRequest(init, ticket, sessionId)
    }

    fun ownershipToken(requestId: Long, productId: Long, ticket: String, sessionId: String): ByteArray {
        // The product id goes in field 1 of a sub-message at field 28.
        val token = Writer().uint(1, requestId).message(28, Writer().uint(1, productId))
        return ownershipRequest(token, ticket, sessionId)
    }

    /** Unwraps field 1 and checks that it answers the given request id. */
    fun serviceResponse(down: ByteArray, requestId: Long): Message? {
        // Null when field 1 is missing or its id differs; a wrapper without an id reads 0 and
        // matches only request id 0.
        val wrapper = Message.parse(down).message(1) ?: return null
        return if (wrapper.uint(1) == requestId) wrapper else null
    }

    /**
     * Products from response field 2: null when missing or unsuccessful, empty when no product
     * list is present. A zero base product id falls back to the product id.
     */
    fun ownedProducts(response: Message): List<UbisoftOwnedProduct>? {
        val init = response.message(2) ?: return null
        // Field 1 of the init message acts as the success flag; 0 or absent gives null.
        if (init.uint(1) == 0L) return null
        val report = init.message(2) ?: return emptyList()
        return report.allMessages(1).map { item ->
            val productId = item.uint(1)
            // For example, an item with field 1 = 42 and no field 19 gets base product id 42.
            val baseProductId = item.uint(19).takeIf { it != 0L } ?: productId
            UbisoftOwnedProduct(productId, baseProductId, steamAppId(item.string(17)))
        }
    }

    /** Parses text like "steam_app_id: \"570\""; missing or non-positive ids give null. */
    fun steamAppId(rawValue: String?): Int? {
        val raw = rawValue ?: return null
        // The first match anywhere in the text wins; "steam_app_id: \"570\"" gives 570, while 0 or
        // digits too large for Int give null.
        return STEAM_APP_ID.find(raw)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it > 0 }
    }

    /**
     * Quotes are optional and whitespace after the colon is allowed.
     */
    private val STEAM_APP_ID = Regex("""steam_app_id:\s*["']?(\d+)""")

    fun ownedGames(response: Message): List<UbisoftOwnedGame>? {
        val init = response.message(2) ?: return null
        // Same success check as ownedProducts: field 1 of field 2 must be non-zero.
        if (init.uint(1) == 0L) return null
        val report = init.message(2) ?: return emptyList()
        return report.allMessages(1).map { item ->
            val productId = item.uint(1)
            val baseProductId = item.uint(19).takeIf { it != 0L } ?: productId
            val edition = item.uint(20) != 0L
            val productType = item.uint(8).toInt()
            val ownership = item.uint(13).toInt()
            // Field 17 is the same text that ownedProducts passes to steamAppId; missing strings
            // here become "".
            val productName = item.string(17) ?: ""
            val game = item.string(21) ?: ""
            // Tags can arrive packed or as one varint per field, and are later turned into decimal
            // strings.
            val tags = item.uints(16)
            // Ownership is true if any of three signals is present: field 34 non-zero, field 33
            // equal to 2, or field 37 non-zero.
            val owned = item.uint(34) != 0L || item.uint(33) == 2L || item.uint(37) != 0L
            val configFile = item.string(30) ?: ""
            val uuid = item.string(31) ?: ""
            UbisoftOwnedGame(productId, baseProductId, edition, productType, ownership, productName, game, tags.map { it.toString() }, owned, configFile, uuid)
        }
    }

    /**
     * The product id goes in a sub-message at field 9, answered by productConfigResult.
     */
    fun productConfigRequest(requestId: Long, productId: Long, ticket: String, sessionId: String): ByteArray =
        ownershipRequest(
            Writer().uint(1, requestId).message(9, Writer().uint(1, productId)),
            ticket,
            sessionId,
        )

    /** Config text (field 3) of response field 9 when its status is 1. */
    fun productConfigResult(response: Message): String? {
        val config = response.message(9) ?: return null
        // The status must be exactly 1; any other value, including other non-zero values, gives
        // null.
        if (config.uint(1) != 1L) return null
        return config.string(3)
    }

    /** Ownership token together with its expiry. */
    fun ownershipTokenWithExpiry(response: Message): OwnershipToken? {
        // Field 27 is read twice; the token must pass ownershipTokenResult, and a missing expiry
        // becomes 0.
        val token = ownershipTokenResult(response) ?: return null
        // Field 3 of response field 27 holds the expiry in seconds.
        val to = response.message(27)
        return OwnershipToken(token, to?.uint(3) ?: 0L)
    }

    class OwnershipToken(val token: String, val expiresAtSeconds: Long)

    /** Non-empty token (field 2) of response field 27 when its field 1 is set. */
    fun ownershipTokenResult(response: Message): String? {
        /**
         * Field 1 must be non-zero and the field 2 string non-empty; otherwise the result is null.
         */
        val to = response.message(27) ?: return null
        if (to.uint(1) == 0L) return null
        return to.string(2)?.takeIf { it.isNotEmpty() }
    }

    // ---- CloudSave requests ----

    class Item(val name: String, val writeLength: Long? = null, val md5Base64: String? = null)

    fun cloudsaveUrlRequest(requestId: Long, productPath: String?, taskType: Long, dataAppId: Int, items: List<Item>): ByteArray {
        val inner = Writer()
        /**
         * A null path leaves field 1 out; task type and app id always go in fields 2 and 3.
         */
        if (productPath != null) inner.string(1, productPath)
        inner.uint(2, taskType).uint(3, dataAppId.toLong())
        for (item in items) {
            val entry = Writer().string(1, item.name)
            // The write sub-message is only sent when it carries a length or a checksum.
            if (item.writeLength != null || item.md5Base64 != null) {
                val write = Writer()
                item.writeLength?.let { write.uint(1, it) }
                item.md5Base64?.let { write.string(2, it) }
                entry.message(2, write)
            }
            // Each item becomes its own repeated field 4 entry, in list order.
            inner.message(4, entry)
        }
        /**
         * Wrapped like the other service requests: request id in field 1, body in field 2, all
         * under top field 1.
         */
        return Writer().message(1, Writer().uint(1, requestId).message(2, inner)).toByteArray()
    }

    /** Signed requests: header blocks of LF-separated "Name: Value" lines plus a URL. */
    fun cloudsaveUrlResult(response: Message): UrlResult? {
        // Status is field 1 of field 2, and each repeated field 2 entry becomes one SignedRequest.
        val connection = response.message(2) ?: return null
        val requests = connection.allMessages(2).map { request ->
            val headers = request.allBytes(1).flatMap { headerBlock(it.decodeToString()) }
            // A missing URL becomes an empty string.
            SignedRequest(headers, request.string(2) ?: "")
        }
        return UrlResult(status = connection.uint(1), requests = requests)
    }

    /**
     * For example, "A: x\nB: c:d\nnoise" gives [(A, x), (B, c:d)]: only the first colon splits,
     * lines without a name are dropped, and trim removes a trailing CR.
     */
    fun headerBlock(text: String): List<Pair<String, String>> =
        text.split('\n').mapNotNull { line ->
            val name = line.substringBefore(':', "").trim()
            if (name.isEmpty()) null else name to line.substringAfter(':').trim()
        }

    /**
     * The ownership token goes in field 5 of the request body at field 2.
     */
    fun downloadInitialize(requestId: Long, ownershipToken: String): ByteArray =
        Writer().message(1, Writer().uint(1, requestId).message(2, Writer().string(5, ownershipToken))).toByteArray()

    class UrlResult(val status: Long, val requests: List<SignedRequest>)
    class SignedRequest(val headers: List<Pair<String, String>>, val url: String)

    class UrlAnswer(val owned: Boolean, val urls: List<List<String>>, private val ttlSeconds: Long)

    /** True when response field 2 reports status 1. */
    fun downloadInitializeResult(response: Message): Boolean {
        // The status must equal 1 exactly.
        val init = response.message(2) ?: return false
        return init.uint(1) == 1L
    }

    fun downloadUrls(requestId: Long, appId: Long, relativePaths: List<String>): ByteArray {
        // The app id goes in field 1, and each path is added as another field 2 in list order.
        val request = Writer().uint(1, appId)
        for (path in relativePaths) request.string(2, path)
        // The path request is nested twice, at field 1 inside field 3, beside the request id.
        val inner = Writer().uint(1, requestId).message(3, Writer().message(1, request))
        return Writer().message(1, inner).toByteArray()
    }

    /** URL lists from the first entry of response field 3; a zero status there means owned. */
    fun downloadUrlsResult(response: Message): UrlAnswer? {
        // Only the first field 1 entry is read; with no entries the answer counts as owned with no
        // URLs, and the TTL always comes from field 2.
        val download = response.message(3) ?: return null
        val token = download.allMessages(1).firstOrNull() ?: return UrlAnswer(true, emptyList(), download.uint(2))
        val owned = token.uint(1) == 0L
        // Each field 2 entry yields its own list of field 1 strings, with empty strings removed.
        val urls = token.allMessages(2).map { entry -> entry.allBytes(1).map { it.decodeToString() }.filter { it.isNotEmpty() } }
        return UrlAnswer(owned, urls, download.uint(2))
    }
}
