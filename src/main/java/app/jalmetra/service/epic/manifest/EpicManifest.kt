package app.jalmetra.service.epic.manifest

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

// ---- FString read/write ----

internal fun readFString(buffer: ByteBuffer): String {
    // Both lengths count the null terminator. 4 means three ASCII bytes plus 0, -3 means two
    // UTF-16LE chars (4 bytes) plus a 2-byte 0, and zero means empty.
    val length = buffer.int
    return when {
        // The length is negated as a Long, so Int.MIN_VALUE does not overflow.
        length < 0 -> {
            // UTF-16LE, negative length = character count
            val byteCount = -length.toLong() * 2
            if (byteCount > buffer.remaining()) throw BufferUnderflowException()
            val bytes = ByteArray((byteCount - 2).toInt())
            buffer.get(bytes)
            buffer.position(buffer.position() + 2) // null terminator
            String(bytes, Charsets.UTF_16LE)
        }
        length > 0 -> {
            // ASCII
            if (length > buffer.remaining()) throw BufferUnderflowException()
            val bytes = ByteArray(length - 1)
            buffer.get(bytes)
            buffer.position(buffer.position() + 1) // null terminator
            String(bytes, Charsets.US_ASCII)
        }
        else -> ""
    }
}

internal fun writeFString(buffer: ByteBuffer, value: String) {
    if (value.isEmpty()) {
        buffer.putInt(0)
        return
    }
    // Any non-ASCII char makes the whole string UTF-16LE, e.g. "hé" is written with length -3.
    val isWide = value.any { it.code >= 128 }
    if (isWide) {
        val utf16 = value.toByteArray(Charsets.UTF_16LE)
        buffer.putInt(-(utf16.size / 2 + 1))
        buffer.put(utf16)
        buffer.put(0); buffer.put(0) // null terminator (2 bytes for UTF-16)
    } else {
        val ascii = value.toByteArray(Charsets.US_ASCII)
        buffer.putInt(ascii.size + 1)
        buffer.put(ascii)
        buffer.put(0) // null terminator
    }
}
