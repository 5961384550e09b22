package app.jalmetra.service.rockstar

/** What Rockstar's cloud-save codec ([RockstarCloudCompression]) takes from the cloud API: MD5s as hex. */
internal object RockstarCloudApi {
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
