/*
 * Scans the tail of a process log line by line, turns each recognised failure line into a
 * prioritised Hit via matchLine, and keeps the highest-priority one as the crash signature. Wine
 * exception hits also read the lines that follow for an exception code, the faulting module and up
 * to three backtrace frames. build hashes component, kind, code, module and frames into a
 * 16-hex-character key, attaches normalized sample lines and the caller's version map, and shrinks
 * the result until its JSON fits the payload limit. When no line matches, only a termination
 * reason listed as abnormal yields a fingerprint; otherwise extract returns null.
 */
package app.jalmetra.utils

import java.security.MessageDigest
import java.util.Locale

/**
 * Reduces a log tail (or bare abnormal exit) to a small crash fingerprint
 * plus a stable hash of its identifying fields.
 *
 * LONG_HEX uses a lookahead so that a bare hex run only matches when it
 * contains at least one digit.
 */
object CrashFingerprint {

    /**
     * Only the last 262144 characters of the tail are kept, so the newest log content is what gets
     * matched.
     */
    private const val MAX_INPUT_CHARS = 256 * 1024
    /**
     * Per-line cap applied before matching, so a very long line cannot make the regexes scan
     * unbounded text.
     */
    private const val MAX_FIELD_CHARS = 4096
    private const val MAX_FRAME_CHARS = 120
    private const val MAX_SAMPLE_CHARS = 200
    private const val MAX_CODE_CHARS = 96
    private const val MAX_VERSION_CHARS = 48
    private const val MAX_FRAMES = 3
    private const val MAX_SAMPLE_LINES = 5
    /**
     * Target length for toJson output; build first drops sample lines and then shortens versions
     * to get under it.
     */
    private const val MAX_PAYLOAD_CHARS = 2048

    /**
     * Termination reasons that still produce a fingerprint (component "none", kind "other") when
     * no log line matches.
     */
    private val ABNORMAL_EXITS = setOf("guest_terminated")

    private val WINEDBG_UNHANDLED = Regex("Unhandled exception: (.+?) in (?:32|64)-bit code \\(0x[0-9a-fA-F]+\\)")
    private val WINE_UNHANDLED = Regex("wine: Unhandled (.+?) at address (?:0x)?[0-9a-fA-F]+")
    private val UNIMPLEMENTED_CALLED = Regex("unimplemented function (\\S+) called")
    private val WINE_STUB = Regex("Call from (?:0x)?[0-9a-fA-F]+ to unimplemented function ([^\\s,]+)")
    private val EXCEPTION_CODE = Regex("[Ee]xception [Cc]ode:?\\s*(?:0x)?([0-9a-fA-F]{8})")
    /**
     * Applied to the lowercased exception description; it accepts an optional "exception " prefix
     * before exactly eight hex digits.
     */
    private val RAW_CODE = Regex("^(?:exception )?0x([0-9a-fA-F]{8})\\b")
    private val BACKTRACE = Regex("^\\s*Backtrace:")
    /**
     * Group 2 is everything after the frame number and address; the optional "=>" allows a marked
     * current frame.
     */
    private val FRAME = Regex("^\\s*(?:=>)?\\s*(\\d+)\\s+0x[0-9a-fA-F]+\\s+(.*)$")
    private val FRAME_MODULE = Regex("\\bin\\s+([^\\s(]+)(?:\\s+\\(\\+0x([0-9a-fA-F]+)\\))?")
    private val FRAME_SYMBOL = Regex("^([A-Za-z_?@$][\\w?@$:<>~]*)\\+0x([0-9a-fA-F]+)")
    private val FAULT_INSTRUCTION = Regex("^0x[0-9a-fA-F]+ ([^\\s+]+)\\+0x([0-9a-fA-F]+):")

    private val IMPORT_FAILED = Regex("err:module:import_dll (?:Library|Loading library) (\\S+) .*?(not found|failed(?: \\(error ([0-9a-fA-F]+)\\))?)")
    private val MODULE_FAILED = Regex("err:module:\\S+\\s+.*?L?\"?([^\"\\s\\\\/]+\\.(?:dll|exe|drv|sys|ocx))\"?.*fail", RegexOption.IGNORE_CASE)
    private val WINESERVER_LOST = Regex("wine client error:|wineserver.*(?:crash|died|killed|terminated)|server_protocol_error", RegexOption.IGNORE_CASE)

    private val BOX64_OPCODE = Regex("Unimplemented Opcode \\(([0-9A-Fa-f]+)\\)((?:\\s+[0-9A-Fa-f]{2}\\b)+)")
    private val BOX64_SYSCALL = Regex("Unsupported Syscall 0x[0-9a-fA-F]+h \\((\\d+)\\)")
    private val BOX64_DYNAREC = Regex("dynarec.*(?:error|fail|unimplemented|missing)", RegexOption.IGNORE_CASE)

    private val FEX_INSTRUCTION = Regex("(?:Unhandled|Unknown|Invalid or Unknown|Unimplemented)(?: x86(?:-64)?)? (?:instruction|opcode)[:\\s]*(.*)", RegexOption.IGNORE_CASE)
    private val FEX_SYSCALL = Regex("(?:Unhandled|Unimplemented|Unsupported) syscall[:\\s#]*(\\d+)", RegexOption.IGNORE_CASE)
    private val SIGNAL = Regex("\\b(SIGILL|SIGSEGV|SIGBUS|SIGFPE|SIGABRT)\\b")
    private val INSTRUCTION_BYTES = Regex("(?:\\b[0-9a-fA-F]{2}\\b[ ,]*){2,}")

    private val ASSERTION = Regex("([^\\s:]+\\.(?:c|cc|cpp|cxx|h|hpp)):(\\d+):.*?[Aa]ssertion [`'\"](.+?)['\"] failed")
    private val SOURCE_FILE = Regex("([\\w\\-]+\\.(?:c|cc|cpp|cxx|h|hpp)):\\d+")

    private val DEVICE_LOST = Regex("VK_ERROR_DEVICE_LOST|\\bdevice lost\\b|\\bgpu hang\\b|\\bGPU hang\\b", RegexOption.IGNORE_CASE)
    private val MESA_ERROR = Regex("(?:MESA(?:-LOADER)?|TU|turnip): error: (.*)", RegexOption.IGNORE_CASE)
    private val VKD3D_ERR = Regex("(?:^|:)err:((?:vkd3d|d3d12|dxil)\\w*):?\\s*(.*)", RegexOption.IGNORE_CASE)
    private val DXVK_ERR = Regex("(?:^|:)err:\\s{2,}(.*)")
    private val DXVK_ERROR = Regex("DxvkError:?\\s*(.*)")

    private val LONG_HEX = Regex("\\b(?:0x[0-9a-fA-F]{6,}|(?=[0-9a-fA-F]*\\d)[0-9a-fA-F]{6,})\\b")
    /**
     * Strips an optional "seconds.fraction:" timestamp and one or two hex ids only when a channel
     * class such as "err:" follows, e.g. "0024:err:module:x" becomes "err:module:x".
     */
    private val WINE_TID = Regex("^(?:[0-9]+\\.[0-9]+:)?(?:[0-9a-fA-F]{4,8}:){1,2}(?=(?:err|warn|fixme|trace|info):)")
    private val THREAD_ID = Regex("\\b(thread|tid|pid)([ =:]+)(?:0x)?[0-9a-fA-F]+\\b", RegexOption.IGNORE_CASE)
    private val PID_PREFIX = Regex("^\\[?\\d+\\]?\\|")
    private val DIGITS = Regex("\\d+")

    /**
     * Searched in list order by substring against the lowercased description, so the first key
     * contained wins.
     */
    private val DESC_CODES = listOf(
        "page fault" to "c0000005",
        "illegal instruction" to "c000001d",
        "privileged instruction" to "c0000096",
        "stack overflow" to "c00000fd",
        "divide by zero" to "c0000094",
        "division by zero" to "c0000094",
        "integer overflow" to "c0000095",
        "breakpoint" to "80000003",
        "single step" to "80000004",
        "datatype misalignment" to "80000002",
        "floating point" to "c0000090",
        "assertion failed" to "c0000420",
        "stack buffer overrun" to "c0000409",
    )

    /**
     * Consulted by componentForModule after the path and a ".dll" or ".so" suffix are stripped;
     * the sets are checked before WINE_MODULES.
     */
    private val DXVK_MODULES = setOf("d3d11", "dxgi", "d3d9", "d3d10core", "d3d10", "d3d10_1", "d3d8", "dxvk")
    private val VKD3D_MODULES = setOf("d3d12", "d3d12core", "vkd3d", "vkd3d-proton")
    private val FEX_MODULES = setOf("libarm64ecfex", "libwow64fex", "xtajit", "xtajit64", "fexcore")
    private val WINE_MODULES = setOf(
        "ntdll", "kernelbase", "kernel32", "win32u", "user32", "gdi32", "winevulkan", "wow64", "wow64win", "wow64cpu",
        "winex11", "wined3d", "ole32", "combase", "rpcrt4", "advapi32", "ucrtbase", "msvcrt", "ws2_32", "winmm",
        "dsound", "xaudio2_7", "xinput1_3", "mfplat", "opengl32", "steam_api", "steam_api64",
    )

    /**
     * Only component, kind, code, module and frames feed the hash, so the same crash under
     * different versions or sample lines hashes the same.
     */
    data class Fingerprint(
        val component: String,
        val kind: String,
        val code: String,
        val module: String,
        val frames: List<String>,
        val sample: List<String>,
        val hash: String,
        val versions: Map<String, String>,
    ) {
        // Uses a LinkedHashMap so iteration follows the same key order as toJson.
        fun toMap(): Map<String, Any?> = linkedMapOf(
            "component" to component,
            "kind" to kind,
            "code" to code,
            "module" to module,
            "frames" to frames,
            "sample" to sample,
            "hash" to hash,
            "versions" to versions,
        )

        /** Compact JSON with the keys in the fixed order above. */
        fun toJson(): String = buildString {
            append("{")
            append("\"component\":").append(quote(component))
            append(",\"kind\":").append(quote(kind))
            append(",\"code\":").append(quote(code))
            append(",\"module\":").append(quote(module))
            append(",\"frames\":[").append(frames.joinToString(",") { quote(it) }).append("]")
            append(",\"sample\":[").append(sample.joinToString(",") { quote(it) }).append("]")
            append(",\"hash\":").append(quote(hash))
            append(",\"versions\":{").append(
                versions.entries.joinToString(",") { "${quote(it.key)}:${quote(it.value)}" },
            ).append("}")
            append("}")
        }
    }

    /**
     * One candidate signature from a single line: index is that line, a higher priority wins, and
     * extraLines are further line indexes placed in the sample right after it.
     */
    private class Hit(
        val priority: Int,
        val index: Int,
        val component: String,
        val kind: String,
        val code: String,
        val module: String = "",
        val frames: List<String> = emptyList(),
        val extraLines: List<Int> = emptyList(),
    )

    fun extract(
        tail: String,
        terminationReason: String?,
        componentVersions: Map<String, String>,
    ): Fingerprint? {
        var text = tail
        if (text.length > MAX_INPUT_CHARS) text = text.substring(text.length - MAX_INPUT_CHARS)
        /**
         * Strips a trailing carriage return so logs with CRLF endings match anchored patterns such
         * as FRAME.
         */
        val lines = text.lines().map { it.trimEnd('\r').take(MAX_FIELD_CHARS) }

        val hits = mutableListOf<Hit>()
        for (i in lines.indices) {
            matchLine(lines, i)?.let { hits.add(it) }
        }

        val top = hits.maxWithOrNull(compareBy({ it.priority }, { it.index }))
        if (top == null) {
            // A null reason or one not in ABNORMAL_EXITS means no fingerprint at all.
            if (terminationReason != null && terminationReason in ABNORMAL_EXITS) {
                return build("none", "other", terminationReason, "", emptyList(), emptyList(), componentVersions)
            }
            return null
        }

        /**
         * Sample order is the top line, its extra lines, then the other hits by priority and later
         * line first; the linked set drops duplicate indexes while keeping that order.
         */
        val used = linkedSetOf(top.index)
        used.addAll(top.extraLines)
        hits.filter { it !== top }
            .sortedWith(compareByDescending<Hit> { it.priority }.thenByDescending { it.index })
            .forEach { used.add(it.index) }
        val sample = used.take(MAX_SAMPLE_LINES).map { normalizeLine(lines[it]).take(MAX_SAMPLE_CHARS) }

        return build(top.component, top.kind, top.code, top.module, top.frames, sample, componentVersions)
    }

    /**
     * Removes per-run noise, e.g. "tid=1a2b" becomes "tid=…" and "00401000" becomes "0x…", while
     * "abcdef" stays because it has no digit.
     */
    fun normalizeLine(line: String): String {
        var s = line.trim()
        s = WINE_TID.replace(s, "")
        s = PID_PREFIX.replace(s, "")
        s = THREAD_ID.replace(s) { m -> "${m.groupValues[1]}${m.groupValues[2]}\u2026" }
        s = LONG_HEX.replace(s, "0x\u2026")
        return s
    }

    /**
     * Also replaces every digit run with "#", so "0x00401000" ends as "#x…", which keeps codes
     * stable across addresses and counts.
     */
    private fun normalizeCode(s: String): String =
        DIGITS.replace(normalizeLine(s), "#").trim().take(MAX_CODE_CHARS)

    private fun build(
        component: String,
        kind: String,
        code: String,
        module: String,
        frames: List<String>,
        sample: List<String>,
        versions: Map<String, String>,
    ): Fingerprint {
        // These caps are applied before hashing, so the hash matches the stored fields exactly.
        val safeCode = code.take(MAX_CODE_CHARS)
        val safeModule = module.take(64)
        val safeFrames = frames.take(MAX_FRAMES).map { it.take(MAX_FRAME_CHARS) }

        // Fields are joined with "|" and frames with ",", then SHA-256 in UTF-8 hex; the first 16
        // characters form the hash.
        val digest = "$component|$kind|$safeCode|$safeModule|${safeFrames.joinToString(",")}"
        val fp = Fingerprint(
            component = component,
            kind = kind,
            code = safeCode,
            module = safeModule,
            frames = safeFrames,
            sample = sample,
            hash = sha256(digest).take(16),
            versions = versions,
        )

        var trimmed = fp
        // Drops sample lines from the end, i.e. the lowest-ranked ones first, re-serialising after
        // each removal.
        while (trimmed.toJson().length > MAX_PAYLOAD_CHARS && trimmed.sample.isNotEmpty()) {
            trimmed = trimmed.copy(sample = trimmed.sample.dropLast(1))
        }
        // Only reached once the sample is empty: version values are cut to 48 characters, keys to
        // 32, and only the first 8 entries are kept.
        if (trimmed.toJson().length > MAX_PAYLOAD_CHARS) {
            trimmed = trimmed.copy(
                versions = trimmed.versions.mapValues { it.value.take(MAX_VERSION_CHARS) }.entries
                    .take(8).associate { it.key.take(32) to it.value },
            )
        }
        return trimmed
    }

    /**
     * Checks run from most to least specific and the first match returns, so each line contributes
     * at most one Hit.
     */
    private fun matchLine(lines: List<String>, index: Int): Hit? {
        val line = lines[index]
        if (line.isBlank()) return null
        val lower = line.lowercase()

        // The code is the listed opcode bytes uppercased, e.g. "Unimplemented Opcode (0F) 0f 0b"
        // gives "0F 0B".
        BOX64_OPCODE.find(line)?.let {
            var code = bytes(it.groupValues[2])
            if (code.isEmpty()) code = it.groupValues[1].uppercase()
            return Hit(100, index, "box64", "unimplemented", code)
        }

        // Lines mentioning "box64" skip this check so they are not labelled "fex"; the match also
        // needs "fex" or "instruction" in the line.
        if ("box64" !in lower) {
            FEX_INSTRUCTION.find(line)?.let {
                if ("fex" in lower || "instruction" in lower) {
                    val tail = it.groupValues[1]
                    val raw = INSTRUCTION_BYTES.find(tail)?.let { b -> bytes(b.value) } ?: ""
                    // Prefers a run of at least two hex byte pairs from the text after the
                    // keyword, and otherwise the normalized text itself.
                    return Hit(100, index, "fex", "unimplemented", raw.ifEmpty { normalizeCode(tail) })
                }
            }
        }

        ASSERTION.find(line)?.let {
            val file = it.groupValues[1].substringAfterLast('/')
            // The code is the file name and line, e.g. "src/tu_cmd.cc:42" gives "tu_cmd.cc:42";
            // the component comes from the full path.
            return Hit(90, index, componentForPath(it.groupValues[1]), "assert", "$file:${it.groupValues[2]}", file)
        }

        if (DEVICE_LOST.containsMatchIn(line)) {
            // vkd3d and d3d12 hints are checked before the dxvk ones, and any other device loss is
            // attributed to "mesa".
            val component = when {
                VKD3D_ERR.containsMatchIn(line) || "vkd3d" in lower || "d3d12" in lower -> "vkd3d"
                DXVK_ERR.containsMatchIn(line) || "dxvk" in lower || "dxgi" in lower ||
                    "d3d11" in lower || "d3d9" in lower -> "dxvk"
                else -> "mesa"
            }
            val file = SOURCE_FILE.find(line)?.groupValues?.get(1).orEmpty()
            // Without a source file reference the code falls back to "VK_ERROR_DEVICE_LOST" and
            // the module stays empty.
            return Hit(85, index, component, "device_lost", file.ifEmpty { "VK_ERROR_DEVICE_LOST" }, file)
        }

        // The winedbg form ranks 82 against 80 for the plain form, so it wins when both appear.
        WINEDBG_UNHANDLED.find(line)?.let {
            return wineException(lines, index, it.groupValues[1], 82)
        }
        WINE_UNHANDLED.find(line)?.let {
            return wineException(lines, index, it.groupValues[1], 80)
        }
        WINE_STUB.find(line)?.let {
            val (dll, func) = splitDllFunction(it.groupValues[1])
            return Hit(75, index, "wine", "unimplemented", "$dll.$func", dll)
        }

        // A signal name counts only on lines mentioning one of these components, with "box64"
        // taking precedence.
        if ("fex" in lower || "box64" in lower) {
            SIGNAL.find(line)?.let {
                return Hit(70, index, if ("box64" in lower) "box64" else "fex", "exception", it.groupValues[1])
            }
        }

        IMPORT_FAILED.find(line)?.let {
            val module = it.groupValues[1].lowercase()
            val detail = it.groupValues[3]
            // A hex error number from "failed (error N)" is used as the code; otherwise
            // "not_found" or "failed".
            val code = if (detail.isNotEmpty()) detail else
                (if (it.groupValues[2].startsWith("not")) "not_found" else "failed")
            return Hit(60, index, "wine", "load_failure", code.lowercase(), module)
        }
        MODULE_FAILED.find(line)?.let {
            return Hit(58, index, "wine", "load_failure", "failed", it.groupValues[1].lowercase())
        }

        BOX64_SYSCALL.find(line)?.let {
            return Hit(50, index, "box64", "unimplemented", "syscall_${it.groupValues[1]}")
        }
        FEX_SYSCALL.find(line)?.let {
            val component = if ("box64" in lower) "box64" else "fex"
            return Hit(50, index, component, "unimplemented", "syscall_${it.groupValues[1]}")
        }

        // Requires "box64" in the line or a line that starts with "dynarec", so unrelated
        // "dynarec" text elsewhere is ignored.
        if ("box64" in lower || lower.startsWith("dynarec")) {
            BOX64_DYNAREC.find(line)?.let {
                return Hit(45, index, "box64", "other", normalizeCode(it.value))
            }
        }

        VKD3D_ERR.find(line)?.let { return Hit(40, index, "vkd3d", "other", it.groupValues[1].lowercase()) }
        DXVK_ERROR.find(line)?.let {
            val detail = it.groupValues[1]
            return Hit(40, index, "dxvk", "other", normalizeCode(if (detail.isNotEmpty()) detail else "DxvkError"))
        }
        DXVK_ERR.find(line)?.let { return Hit(40, index, "dxvk", "other", normalizeCode(it.groupValues[1])) }
        MESA_ERROR.find(line)?.let { return Hit(35, index, "mesa", "other", normalizeCode(it.groupValues[1])) }

        // Lowest-priority signal; it is chosen only when nothing more specific matched anywhere in
        // the tail.
        if (WINESERVER_LOST.containsMatchIn(line)) {
            return Hit(30, index, "wine", "other", "wineserver_lost")
        }

        return null
    }

    /**
     * An "unimplemented function X called" description becomes an "unimplemented" hit with no
     * frames; otherwise the following lines are read for details.
     */
    private fun wineException(lines: List<String>, index: Int, description: String, priority: Int): Hit {
        UNIMPLEMENTED_CALLED.find(description)?.let {
            val (dll, func) = splitDllFunction(it.groupValues[1])
            return Hit(priority, index, "wine", "unimplemented", "$dll.$func", dll)
        }

        var code = codeForDescription(description)
        val frames = mutableListOf<String>()
        val extra = mutableListOf<Int>()
        var module = ""
        var inBacktrace = false
        // Reads at most 399 following lines, stopping early at the next unhandled-exception line
        // so its details are not merged in.
        val end = minOf(lines.size, index + 400)
        for (j in index + 1 until end) {
            val next = lines[j]
            if (WINEDBG_UNHANDLED.containsMatchIn(next) || WINE_UNHANDLED.containsMatchIn(next)) {
                break
            }
            // A later explicit exception code overrides the one derived from the description, and
            // its line joins the sample.
            EXCEPTION_CODE.find(next)?.let {
                code = it.groupValues[1].lowercase()
                extra.add(j)
            }
            // Only the first faulting-instruction line sets the module, and a first frame replaces
            // it afterwards.
            if (module.isEmpty()) {
                FAULT_INSTRUCTION.find(next.trim())?.let {
                    module = it.groupValues[1].lowercase()
                }
            }
            // A second "Backtrace:" header after frames were collected ends the scan; a header
            // before any frames only starts collecting.
            if (BACKTRACE.containsMatchIn(next)) {
                if (frames.isNotEmpty()) break
                inBacktrace = true
                continue
            }
            // Non-frame lines are skipped until a frame appears, then the next non-frame line
            // stops collection; only the first frame's line is added to the sample.
            if (inBacktrace) {
                val frameMatch = FRAME.find(next)
                if (frameMatch == null) {
                    if (frames.isNotEmpty()) inBacktrace = false
                } else if (frames.size < MAX_FRAMES) {
                    frames.add(parseFrame(frameMatch.groupValues[2]))
                    if (frames.size == 1) extra.add(j)
                }
            }
        }

        frames.firstOrNull()?.let {
            // Takes the module prefix of the first frame, e.g. "ntdll!foo+0x12" gives "ntdll"; an
            // unknown "?" module keeps the earlier value.
            val mod = it.substringBefore('!').substringBefore('+')
            if (mod != "?") module = mod
        }
        val component = if (module.isEmpty()) "wine" else componentForModule(module)
        return Hit(priority, index, component, "exception", code, module, frames, extra)
    }

    /**
     * A raw eight-digit code in the description wins, then a DESC_CODES phrase, then the
     * normalized description.
     */
    private fun codeForDescription(description: String): String {
        val lower = description.lowercase()
        RAW_CODE.find(lower)?.let { return it.groupValues[1] }
        DESC_CODES.firstOrNull { (key, _) -> key in lower }?.let { return it.second }
        return normalizeCode(description)
    }

    /**
     * For "foo+0x12 in ntdll (+0x5678)" this gives "ntdll!foo+0x12"; for "in game (+0x1234)" it
     * gives "game+0x1234"; without a module the result starts with "?".
     */
    private fun parseFrame(rest: String): String {
        val moduleMatch = FRAME_MODULE.findAll(rest).lastOrNull()
        val module = moduleMatch?.groupValues?.get(1)?.lowercase() ?: "?"
        FRAME_SYMBOL.find(rest.trim())?.let {
            return "$module!${it.groupValues[1]}+0x${it.groupValues[2].lowercase()}"
        }
        if (moduleMatch != null && moduleMatch.groupValues[2].isNotEmpty()) {
            return "$module+0x${moduleMatch.groupValues[2].lowercase()}"
        }
        return module
    }

    /**
     * Splits at the last dot, e.g. "KERNEL32.dll.SomeFunc" gives "kernel32.dll" and "SomeFunc";
     * with no dot, or only a leading one, the whole name is lowercased and the function is empty.
     */
    private fun splitDllFunction(name: String): Pair<String, String> {
        val idx = name.lastIndexOf('.')
        if (idx <= 0) return name.lowercase() to ""
        return name.substring(0, idx).lowercase() to name.substring(idx + 1)
    }

    /**
     * A path such as "C:\\windows\\system32\\D3D11.dll" reduces to "d3d11" and maps to "dxvk";
     * anything unlisted counts as "game".
     */
    private fun componentForModule(module: String): String {
        val name = module.lowercase()
            .substringAfterLast('\\')
            .substringAfterLast('/')
            .removeSuffix(".dll")
            .removeSuffix(".so")
        return when {
            name in DXVK_MODULES -> "dxvk"
            name in VKD3D_MODULES -> "vkd3d"
            name in FEX_MODULES -> "fex"
            name.startsWith("box64") -> "box64"
            name.startsWith("libvulkan_") || "freedreno" in name || "turnip" in name || "mesa" in name -> "mesa"
            name in WINE_MODULES -> "wine"
            else -> "game"
        }
    }

    /**
     * The substring checks run in order, so a path containing both "vkd3d" and "dlls/" maps to
     * "vkd3d".
     */
    private fun componentForPath(path: String): String {
        val lower = path.lowercase()
        return when {
            "vkd3d" in lower -> "vkd3d"
            "dxvk" in lower -> "dxvk"
            "fex" in lower -> "fex"
            "box64" in lower -> "box64"
            "freedreno" in lower || "mesa" in lower || "/vulkan/" in lower || "gallium" in lower ||
                "zink" in lower || lower.substringAfterLast('/').startsWith("tu_") -> "mesa"
            "wine" in lower || "dlls/" in lower -> "wine"
            else -> "game"
        }
    }

    /**
     * Keeps at most 16 hex pairs, uppercased and joined by single spaces.
     */
    private fun bytes(s: String): String = Regex("[0-9a-fA-F]{2}").findAll(s)
        .map { it.value.uppercase() }
        .take(16)
        .joinToString(" ")

    private fun sha256(s: String): String = MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /** Escapes a string as a JSON string literal; control characters become \u escapes. */
    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                // Characters below 0x20 that have no short escape are written as four-digit
                // lowercase hex escapes.
                c.code < 0x20 -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }
}
