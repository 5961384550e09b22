package app.jalmetra.utils

object GuestOutputTail {
    private const val MAX_LINE_CHARS = 4096

    private const val MAX_TOTAL_CHARS = 256 * 1024

    private val lines = ArrayDeque<String>()
    private var chars = 0

    fun append(line: String?) {
        if (line == null) return
        // Clamp a single oversized line so it can't occupy an unbounded slice
        // of the shared 256 KiB tail buffer.
        val clamped = if (line.length > MAX_LINE_CHARS) line.substring(0, MAX_LINE_CHARS) else line
        synchronized(lines) {
            lines.addLast(clamped)
            // The +1 counts the newline joinToString adds, so chars runs one above the snapshot
            // length.
            chars += clamped.length + 1
            // The size check always keeps the newest line, so a snapshot is never empty after an
            // append.
            while (chars > MAX_TOTAL_CHARS && lines.size > 1) {
                val removed = lines.removeFirst()
                chars -= removed.length + 1
            }
        }
    }

    fun reset() {
        synchronized(lines) {
            lines.clear()
            chars = 0
        }
    }

    fun snapshot(): String = synchronized(lines) { lines.joinToString("\n") }
}
