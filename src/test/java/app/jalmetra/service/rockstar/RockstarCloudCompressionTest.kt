package app.jalmetra.service.rockstar

import java.io.File
import java.nio.file.Files

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class RockstarCloudCompressionTest {
    @Test
    fun saveRoundTripsAndABadMd5IsRefused() {
        val dir = Files.createTempDirectory("rockstar").toFile()
        val save = File(dir, "SGTA50000").apply { writeBytes(ByteArray(5000) { (it % 7).toByte() }) }
        val blob = File(dir, "blob")
        val packed = RockstarCloudCompression.compress(save, blob)
        val back = File(dir, "back")

        val unpacked = RockstarCloudCompression.decompress(blob, back)

        assertArrayEquals(save.readBytes(), back.readBytes())
        assertEquals(packed.md5, unpacked.md5)

        // A header MD5 that is not the data's refuses the blob.
        val bytes = blob.readBytes()
        bytes[6] = (bytes[6].toInt() xor 0xFF).toByte()
        blob.writeBytes(bytes)
        try {
            RockstarCloudCompression.decompress(blob, back)
            throw AssertionError("a blob with a wrong MD5 was accepted")
        } catch (expected: RockstarCloudException) {
        }
        dir.deleteRecursively()
    }
}
