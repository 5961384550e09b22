package app.jalmetra.service.epic.manifest

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

/**
 * Custom fields data structure.
 */
data class CustomFields(
    private val fields: MutableMap<String, String> = mutableMapOf(),
) {
    fun set(key: String, value: String) {
        fields[key] = value
    }

    fun write(buffer: ByteBuffer) {
        val startPos = buffer.position()
        buffer.putInt(0) // placeholder for size
        buffer.put(0.toByte()) // version
        buffer.putInt(fields.size) // number of fields

        // Write keys then values
        for (key in fields.keys) {
            writeFString(buffer, key)
        }
        // read pairs keys with values by index, so both loops must walk the map in the same order.
        for (value in fields.values) {
            writeFString(buffer, value)
        }

        val endPos = buffer.position()
        // The size runs from the size field itself, so it includes its own 4 bytes, the version
        // and the count.
        buffer.putInt(startPos, endPos - startPos) // go back and write actual size
    }

    companion object {
        fun read(buffer: ByteBuffer): CustomFields {
            val fields = mutableMapOf<String, String>()
            // An exhausted buffer gives empty fields rather than an error.
            if (buffer.hasRemaining()) {
                val startPos = buffer.position()
                val size = buffer.int
                buffer.get() // version
                val numFields = buffer.int
                // Each key and value takes at least its 4-byte length prefix
                if (numFields.toLong() * 8 > buffer.remaining()) throw BufferUnderflowException()

                val keys = Array(numFields) { readFString(buffer) }
                val values = Array(numFields) { readFString(buffer) }

                for (i in 0 until numFields) {
                    // A repeated key keeps its last value.
                    fields[keys[i]] = values[i]
                }

                // Seek to exact end based on size
                if (buffer.position() - startPos != size) {
                    // Jump to the declared end so unread trailing bytes are skipped.
                    buffer.position(startPos + size)
                }
            }
            return CustomFields(fields)
        }
    }
}
