package app.jalmetra.service

import app.jalmetra.api.StubServerHost
import app.jalmetra.steamstub.SteamStub

import java.io.File
import java.nio.file.Files
import java.security.KeyStore

/**
 * Runs the Steam stand-in in this process on a free port, answering from [folder], with a
 * self-signed certificate for 127.0.0.1 that this JVM's default trust store is pointed at (the
 * Steam client's WebSocket connection takes the default TLS setup), and points
 * [SteamService.CM_PROPERTY] at it.
 */
class SteamStubHost(val folder: File = Files.createTempDirectory("steam-stub").toFile()) {
    private val stub: SteamStub

    init {
        val tls = StubServerHost.serverTls(keys)
        // Robolectric's TLS (Conscrypt) keeps the first default trust it made, maybe before the
        // trust store was set; dropping it has the next connection make it again from the store.
        runCatching {
            Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField("defaultX509TrustManager")
                .apply { isAccessible = true }.set(null, null)
        }
        stub = SteamStub.start(folder.toPath(), 0, tls)
        System.setProperty(SteamService.CM_PROPERTY, "127.0.0.1:${stub.port()}")
    }

    /** Writes [text] to the folder's file [path]. */
    fun file(path: String, text: String) {
        File(folder, path).apply { parentFile?.mkdirs() }.writeText(text)
    }

    fun stop() {
        stub.stop()
        System.clearProperty(SteamService.CM_PROPERTY)
    }

    private companion object {
        // One certificate for the whole run: the default trust is read once and then kept.
        val keys: KeyStore by lazy {
            val keys = StubServerHost.selfSigned(Files.createTempDirectory("steam-stub-keys").toFile())
            val trust = File.createTempFile("steam-stub-trust", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry(StubServerHost.ALIAS, keys.getCertificate(StubServerHost.ALIAS))
                trust.outputStream().use { store(it, StubServerHost.PASSWORD) }
            }
            System.setProperty("javax.net.ssl.trustStore", trust.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", String(StubServerHost.PASSWORD))
            keys
        }
    }
}
