/*
 * Maps slot numbers to save-file names and reads or writes a 32-character hex hash stamped at
 * bytes 8 to 39 of a save. contentKey hashes the file with that field zeroed, so stamping never
 * changes the key.
 */
package app.jalmetra.service.ubisoft

import java.security.MessageDigest

object UbisoftSaveFile {

    /**
     * Only names like "3.save" match; a leading zero or "0.save" gives null, and the nine-digit
     * cap keeps the number within Int.
     */
    fun slotOf(name: String): Int? = SLOT_NAME.matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()

    fun fileName(slot: Int): String = "$slot.save"

    fun contentKey(bytes: ByteArray): String {
        val md5 = MessageDigest.getInstance("MD5")
        if (bytes.size < 40) {
            md5.update(bytes)
        } else {
            // Bytes 8 to 39 are replaced by 32 zero bytes, so a 100-byte file hashes bytes 0 to 7,
            // the zeros, then bytes 40 to 99.
            md5.update(bytes, 0, 8)
            md5.update(ByteArray(32))
            md5.update(bytes, 40, bytes.size - 40)
        }
        return md5.digest().hex()
    }

    fun stampedHash(bytes: ByteArray): String? {
        if (bytes.size < 40) return null
        return String(bytes, 8, 32, Charsets.ISO_8859_1).takeIf { it.matches(HEX32) }?.lowercase()
    }

    fun stamp(bytes: ByteArray, hash: String): ByteArray {
        require(bytes.size >= 40) { "save file too short to stamp" }
        require(hash.matches(HEX32)) { "stamp hash must be 32 hex characters" }
        return bytes.copyOf().also { stamped ->
            hash.lowercase().toByteArray(Charsets.ISO_8859_1).copyInto(stamped, destinationOffset = 8)
        }
    }

    fun canStamp(bytes: ByteArray): Boolean = bytes.size >= 40

    fun newHash(bytes: ByteArray): String = contentKey(bytes)

    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    private val SLOT_NAME = Regex("""([1-9][0-9]{0,8})\.save""")
    private val HEX32 = Regex("""[0-9A-Fa-f]{32}""")
}
