package app.jalmetra.utils

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Records why previous processes ended (ActivityManager
 * ApplicationExitInfo). Native crashes and low memory kills happen before any
 * Java hook runs, so they are invisible in crash logs otherwise. Each new
 * exit, with its trace for native crashes and ANRs, lands in a short rolling
 * list in the app's private files dir.
 *
 * Self exits, user stops and package/permission changes are ignored, so a
 * manual stop is not itself reported as the cause.
 */
object AppExitRecorder {
    private const val MAX_EXITS = 10
    private const val MAX_TRACE_BYTES = 192 * 1024 // tail ring size for text traces; the head keeps a third of it
    private const val MAX_TOMBSTONE_BYTES = 8 * 1024 * 1024 // larger tombstones are not kept

    // Hard deaths worth keeping: crashes, OOM kills, ANR, resource overuse.
    private val HARD_REASONS = setOf(2, 3, 4, 5, 6, 9, 13, 0) // SIGNALED LOW_MEMORY CRASH CRASH_NATIVE ANR EXCESSIVE OTHER UNKNOWN

    // Bookkeeping records, not crashes. A clean self exit, a user stop or
    // force-stop, and the package/permission state changes around an update
    // would otherwise read as the last death, burying a real crash below them.
    private val IGNORED_REASONS = setOf(
        ApplicationExitInfo.REASON_EXIT_SELF,                  // process exited by itself
        ApplicationExitInfo.REASON_USER_REQUESTED,             // user asked to stop the app
        ApplicationExitInfo.REASON_USER_STOPPED,               // force stop from app info
        ApplicationExitInfo.REASON_PERMISSION_CHANGE,          // permission change caused a kill
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,       // package was upgraded/deleted/etc
        ApplicationExitInfo.REASON_PACKAGE_UPDATED,            // package was updated
    )

    private fun dir(context: Context) = File(context.filesDir, "exit_info")

    private fun indexFile(context: Context) = File(dir(context), "exits.json")

    fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        else -> "UNKNOWN($reason)"
    }

    /**
     * Reads new exits since the last run and stores them.
     */
    fun record(context: Context) {
        // The marker is read and deleted on every call, even below API 30 where nothing is
        // recorded, so it never carries over into a later launch.
        val lastSession = consumeSessionMarker(context)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
            val seenFile = File(dir(context), "last_seen")
            // A missing or unparsable last_seen reads as 0, which treats every exit in the history
            // as new.
            val lastSeen = if (seenFile.exists()) seenFile.readText().trim().toLongOrNull() ?: 0L else 0L

            // Null package means this app, pid 0 means any process; at most the 10 newest exits
            // are returned, so older ones are never seen.
            val history = am.getHistoricalProcessExitReasons(null, 0, 10)
            val exits = history
                .filter { it.timestamp > lastSeen }
                .filter { it.processName == context.packageName }
                .filter { it.reason !in IGNORED_REASONS }
                .sortedBy { it.timestamp }

            if (exits.isEmpty()) {
                // Nothing worth keeping; still advance past the ignored records.
                history.maxOfOrNull { it.timestamp }?.let { newest ->
                    if (newest > lastSeen) writeLastSeen(seenFile, newest)
                }
                return
            }

            dir(context).mkdirs()
            val array = JSONArray()
            // Stored entries come first and the new exits follow in ascending time, so the array
            // stays oldest to newest.
            readAll(context).forEach { array.put(it) }
            exits.forEach { info ->
                val obj = JSONObject()
                obj.put("timestamp", info.timestamp)
                obj.put("reason", reasonName(info.reason))
                obj.put("reasonCode", info.reason)
                obj.put("status", info.status)
                obj.put("importance", info.importance)
                obj.put("pssKb", info.pss)
                obj.put("rssKb", info.rss)
                // JSONObject.NULL keeps the key present with a null value rather than omitting it.
                obj.put("description", info.description ?: JSONObject.NULL)
                obj.put("hard", info.reason in HARD_REASONS)
                traceForExit(info)?.let { trace ->
                    val traceFile = traceFile(context, info.timestamp)
                    traceFile.writeText(trace)
                    obj.put("trace", traceFile.name)
                }
                array.put(obj)
                Timber.w("AppExitRecorder: previous process ended: %s %s", obj.optString("reason"), obj.optString("description"))
            }

            val kept = JSONArray()
            // Keeps the newest MAX_EXITS entries. With 13 entries, indices 3 to 12 remain.
            for (i in (array.length() - MAX_EXITS).coerceAtLeast(0) until array.length()) kept.put(array.getJSONObject(i))
            indexFile(context).writeText(kept.toString())
            // The pending exit is the newest exit of this batch, hard or not, and replaces any
            // earlier pending one.
            exits.last().let { latest ->
                writePendingExit(context, latest, lastSession)
            }
            // Runs after the trimmed index is written, so traces of dropped entries are deleted.
            pruneTraces(context, kept)
            val newestSeen = exits.last().timestamp
            // Written last: if an earlier step throws, these exits are read again on the next
            // call.
            writeLastSeen(seenFile, newestSeen)
        } catch (e: Exception) {
            Timber.w(e, "AppExitRecorder: failed to record exit reasons")
        }
    }

    private const val SESSION_MARKER = "active_session.json"
    private const val PENDING_EXIT = "pending_last_exit.json"

    /**
     * Drops a marker while a game runs, so a later exit can be tied to the
     * game that was running when it happened.
     */
    fun markSessionStart(context: Context, gameName: String) {
        try {
            dir(context).mkdirs()
            val marker = File(dir(context), SESSION_MARKER)
            val body = JSONObject()
                .put("game_name", gameName)
                .put("started", System.currentTimeMillis())
            marker.writeText(body.toString())
        } catch (e: Exception) {
            Timber.w(e, "AppExitRecorder: failed to mark session start")
        }
    }

    /**
     * Clears the session marker. Call when a game ends cleanly. An unclean
     * death leaves it on disk, which is the intended signal.
     */
    fun markSessionEnd(context: Context) {
        // Failures are ignored; a marker left on disk is later read as an unclean end.
        runCatching { File(dir(context), SESSION_MARKER).delete() }
    }

    /**
     * Returns the last recorded exit that was not handed out yet, as event
     * fields, and drops the pending marker.
     */
    fun takePendingExit(context: Context): Map<String, Any> {
        val pending = File(dir(context), PENDING_EXIT)
        if (!pending.exists()) return emptyMap()
        return try {
            val obj = JSONObject(pending.readText())
            val out = mutableMapOf<String, Any>()
            out["last_exit_info_reason"] = obj.getString("reason")
            out["last_exit_info_ts"] = obj.getLong("timestamp")
            // optString gives "" for a missing key, so no game field is added then.
            obj.optString("game_name").takeIf { it.isNotEmpty() }?.let { out["last_exit_info_game"] = it }
            out
        } catch (e: Exception) {
            Timber.w(e, "AppExitRecorder: failed to read pending exit")
            emptyMap()
        } finally {
            // Deleted even when parsing fails, so a pending exit is handed out at most once.
            pending.delete()
        }
    }

    private fun consumeSessionMarker(context: Context): JSONObject? {
        val marker = File(dir(context), SESSION_MARKER)
        if (!marker.exists()) return null
        return try {
            JSONObject(marker.readText())
        } catch (e: Exception) {
            null
        } finally {
            // Deleted even when unreadable, so a corrupt marker does not linger.
            marker.delete()
        }
    }

    private fun writePendingExit(context: Context, info: ApplicationExitInfo, sessionMarker: JSONObject?) {
        try {
            val body = JSONObject().put("reason", reasonName(info.reason)).put("timestamp", info.timestamp)
            if (sessionMarker != null) {
                val started = sessionMarker.optLong("started")
                // The game name is attached only if the session began before this exit. A missing
                // "started" gives 0 and never matches.
                if (started in 1..<info.timestamp) {
                    val gameName = sessionMarker.optString("game_name")
                    if (gameName.isNotEmpty()) body.put("game_name", gameName)
                }
            }
            val pending = File(dir(context), PENDING_EXIT)
            pending.writeText(body.toString())
        } catch (e: Exception) {
            Timber.w(e, "AppExitRecorder: failed to keep pending exit")
        }
    }

    /**
     * Recorded exits newer than sinceMs, newest first.
     */
    fun recentExits(context: Context, sinceMs: Long, limit: Int = 5): List<JSONObject> =
        readAll(context)
            .filter { it.optLong("timestamp") > sinceMs }
            .sortedByDescending { it.optLong("timestamp") }
            .take(limit)

    /**
     * Looks at up to 10 newest entries, the same count the index keeps.
     */
    fun newestHardExit(context: Context, sinceMs: Long): JSONObject? =
        recentExits(context, sinceMs, 10).firstOrNull { it.optBoolean("hard") }

    fun traceFor(context: Context, exit: JSONObject): File? {
        val name = exit.optString("trace")
        if (name.isEmpty()) return null
        val file = File(dir(context), name)
        return file.takeIf { it.exists() }
    }

    private fun readAll(context: Context): List<JSONObject> {
        return try {
            val file = indexFile(context)
            // A missing index gives an empty list; a corrupt one is logged and also gives an empty
            // list.
            if (!file.exists()) return emptyList()
            val array = JSONArray(file.readText())
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        } catch (e: Exception) {
            Timber.w(e, "AppExitRecorder: failed to read stored exits")
            emptyList()
        }
    }

    private fun traceForExit(info: ApplicationExitInfo): String? {
        val reason = info.reason
        // Only ANR and native crash traces are kept; every other reason stores no trace.
        if (reason != ApplicationExitInfo.REASON_ANR && reason != ApplicationExitInfo.REASON_CRASH_NATIVE) return null
        return try {
            info.traceInputStream?.use { stream ->
                if (info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val bytes = readBounded(stream, MAX_TOMBSTONE_BYTES)
                        ?: return "[tombstone larger than $MAX_TOMBSTONE_BYTES bytes, not kept]"
                    // The dump text is capped at 256 * 1024 characters, plus a truncation note.
                    ProtoDump.dump(bytes, 256 * 1024)
                } else {
                    // ANR traces are text; whole if small, else head plus tail.
                    readHeadTail(stream)
                }
            }
        } catch (e: Exception) {
            Timber.w(e, "AppExitRecorder: failed to read exit trace")
            null
        }
    }

    /** Reads the whole stream only if it fits. Anything larger returns null. */
    private fun readBounded(stream: InputStream, limit: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = stream.read(buffer)
            if (read <= 0) break
            // Checked before writing, so a stream of exactly `limit` bytes fits. Past that,
            // reading stops and the rest is never read.
            if (out.size() + read > limit) return null
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /** Keeps the start and end of a big text trace, marking the gap. */
    private fun readHeadTail(stream: InputStream): String {
        val head = ByteArrayOutputStream()
        val tail = ByteArray(MAX_TRACE_BYTES)
        var tailPos = 0
        var tailCount = 0
        var total = 0L
        val buffer = ByteArray(16 * 1024)
        // Head keeps the first MAX_TRACE_BYTES / 3 bytes (65 536), and every later byte goes
        // through the 196 608-byte ring, so only the last 192 KiB survive. Example: a 500 000-byte
        // trace keeps 65 536 head bytes and 196 608 tail bytes, and reports 237 856 skipped.
        val headCap = MAX_TRACE_BYTES / 3
        while (true) {
            val read = stream.read(buffer)
            if (read <= 0) break
            total += read
            var offset = 0
            if (head.size() < headCap) {
                val take = minOf(read, headCap - head.size())
                head.write(buffer, 0, take)
                offset = take
            }
            for (i in offset until read) {
                tail[tailPos] = buffer[i]
                tailPos = (tailPos + 1) % MAX_TRACE_BYTES
                if (tailCount < MAX_TRACE_BYTES) tailCount++
            }
        }
        val headText = String(head.toByteArray(), Charsets.UTF_8)
        // With total at or below headCap nothing reached the ring, so the head is the whole trace.
        if (total <= headCap) return headText
        val skipped = total - headCap - tailCount
        // Until the ring has wrapped, its data starts at 0; after wrapping, the oldest byte sits
        // at tailPos, where the next write would go.
        val startIndex = if (tailCount < MAX_TRACE_BYTES) 0 else tailPos
        val tailBytes = ByteArray(tailCount)
        for (i in 0 until tailCount) tailBytes[i] = tail[(startIndex + i) % MAX_TRACE_BYTES]
        // Cutting at byte positions can split a UTF-8 sequence; decoding replaces the broken bytes
        // instead of failing.
        val tailText = String(tailBytes, Charsets.UTF_8)
        return buildString {
            append(headText)
            if (skipped > 0) append("\n\n[... ").append(skipped).append(" bytes skipped ...]\n\n")
            append(tailText)
        }
    }

    // From API 31 the native crash trace is a tombstone in protobuf wire
    // format, so it is dumped as numbered fields.
    /** Minimal protobuf wire decoder: varints as numbers, fixed-width fields
     *  as hex, length-delimited fields as text, nested messages or byte counts. */
    private object ProtoDump {
        fun dump(bytes: ByteArray, limit: Int): String {
            val out = StringBuilder()
            out.append("[tombstone protobuf, ").append(bytes.size).append(" bytes; fields by number, strings as text]\n")
            message(bytes, 0, bytes.size, 0, out, limit)
            if (out.length > limit) {
                out.setLength(limit)
                out.append("\n[... truncated ...]\n")
            }
            return out.toString()
        }

        private fun message(b: ByteArray, from: Int, to: Int, depth: Int, out: StringBuilder, limit: Int): Boolean {
            var i = from
            while (i < to) {
                // Returns true once past the limit, so a partly dumped nested message is kept
                // rather than rolled back to a byte count.
                if (out.length > limit) return true // truncated; caller keeps what fit
                val (tag, afterTag) = varint(b, i, to) ?: return false
                // Low 3 bits are the wire type; the rest is the field number.
                val field = (tag ushr 3).toInt()
                val indent = "  ".repeat(depth)
                when ((tag and 0x7).toInt()) {
                    0 -> { // varint
                        val (v, next) = varint(b, afterTag, to) ?: return false
                        out.append(indent).append(field).append(": ").append(v).append('\n')
                        i = next
                    }
                    1 -> { // fixed64
                        if (afterTag + 8 > to) return false
                        // Little-endian: byte k supplies bits 8k to 8k+7.
                        val v = (0 until 8).fold(0L) { acc, k -> acc or ((b[afterTag + k].toLong() and 0xFF) shl (8 * k)) }
                        out.append(indent).append(field).append(": 0x").append(v.toULong().toString(16)).append('\n')
                        i = afterTag + 8
                    }
                    2 -> { // length-delimited: submessage, string or bytes
                        val (len, afterLen) = varint(b, afterTag, to) ?: return false
                        // Rejects negative lengths and any field running past its enclosing range,
                        // so a corrupt tombstone ends the parse instead of reading out of bounds.
                        if (len < 0 || len > (to - afterLen).toLong()) return false
                        val end = afterLen + len.toInt()
                        when {
                            len == 0L -> out.append(indent).append(field).append(": \"\"\n")
                            isText(b, afterLen, end) -> out.append(indent).append(field).append(": \"")
                                .append(String(b, afterLen, end - afterLen, Charsets.UTF_8)).append("\"\n")
                            else -> {
                                // Try a nested message, back off to a byte count if it isn't one.
                                val mark = out.length
                                out.append(indent).append(field).append(" {\n")
                                // Depth is capped at 8 to bound recursion. On failure, the partial
                                // output written since mark is dropped.
                                if (depth < 8 && message(b, afterLen, end, depth + 1, out, limit)) {
                                    out.append(indent).append("}\n")
                                } else {
                                    out.setLength(mark)
                                    out.append(indent).append(field).append(": <").append(end - afterLen).append(" bytes>\n")
                                }
                            }
                        }
                        i = end
                    }
                    5 -> { // fixed32
                        if (afterTag + 4 > to) return false
                        val v = (0 until 4).fold(0L) { acc, k -> acc or ((b[afterTag + k].toLong() and 0xFF) shl (8 * k)) }
                        out.append(indent).append(field).append(": 0x").append(v.toULong().toString(16)).append('\n')
                        i = afterTag + 4
                    }
                    else -> return false // groups and unknown wire types
                }
            }
            // A message parses only if its fields end exactly at `to`. This is what lets a
            // length-delimited field be tried as a nested message and rejected when it is really
            // bytes.
            return i == to
        }

        /**
         * Bytes 0x80 and above count as text, so UTF-8 strings are printed. Control bytes other
         * than tab, CR and LF, and 0x7F, are not.
         */
        private fun isText(b: ByteArray, from: Int, to: Int): Boolean =
            (from until to).all { val c = b[it].toInt() and 0xFF; c >= 0x20 || c == '\n'.code || c == '\r'.code || c == '\t'.code } &&
                (from until to).all { (b[it].toInt() and 0xFF) != 0x7F }

        /** Returns value and index past it, or null on a broken varint. */
        private fun varint(b: ByteArray, from: Int, to: Int): Pair<Long, Int>? {
            var pos = from
            var shift = 0
            var v = 0L
            // Reads at most 10 bytes. A varint still unterminated by then, or cut off at `to`,
            // gives null.
            while (pos < to && shift < 64) {
                val byte = b[pos].toInt()
                v = v or ((byte and 0x7F).toLong() shl shift)
                pos++
                if ((byte and 0x80) == 0) return v to pos
                shift += 7
            }
            return null
        }
    }

    /** Keeps trace files only for recorded exits, so rotation bounds disk use. */
    private fun pruneTraces(context: Context, kept: JSONArray) {
        // Only file names referenced by a kept entry survive; any other .trace.txt file in the
        // directory is deleted.
        val referenced = (0 until kept.length()).mapNotNull { kept.optJSONObject(it)?.optString("trace") }.filter { it.isNotEmpty() }.toSet()
        dir(context).listFiles()?.forEach { file ->
            if (file.name.endsWith(".trace.txt") && file.name !in referenced) file.delete()
        }
    }

    private fun traceFile(context: Context, timestamp: Long) =
        File(dir(context), "$timestamp.trace.txt")

    private fun writeLastSeen(file: File, timestamp: Long) {
        file.parentFile?.mkdirs()
        file.writeText(timestamp.toString())
    }
}
