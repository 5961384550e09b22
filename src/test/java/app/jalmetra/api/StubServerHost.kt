package app.jalmetra.api

import app.jalmetra.stubserver.StubServer
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Runs the stand-in server in this process on a free port, answering from a fresh folder. With
 * [https] it serves a self-signed certificate for 127.0.0.1 that [trusting] clients accept.
 */
class StubServerHost(https: Boolean = false) {
    val folder: File = Files.createTempDirectory("stub-server").toFile()
    private val keys: KeyStore? = if (https) selfSigned(folder) else null
    private val server = StubServer.start(folder.toPath(), 0, keys?.let(::serverTls))

    val url: String = "${if (https) "https" else "http"}://127.0.0.1:${server.port()}"

    /** Sets the answer to [method] [path]: [body], after a head like "HTTP 401\n\n" when given. */
    fun answer(method: String, path: String, body: String) {
        File(folder, StubServer.fileName(method, path)).writeText(body)
    }

    /** Everything the server was sent so far, bodies included. */
    fun log(): String = File(folder, StubServer.LOG).takeIf { it.exists() }?.readText(Charsets.ISO_8859_1) ?: ""

    /** [base] with the server's certificate as the one trusted certificate. */
    fun trusting(base: OkHttpClient): OkHttpClient {
        val trust = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stub", certificate())
        }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        val manager = factory.trustManagers.single() as X509TrustManager
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(manager), null) }
        return base.newBuilder().sslSocketFactory(context.socketFactory, manager).build()
    }

    fun stop() {
        server.stop()
        folder.deleteRecursively()
    }

    private fun certificate(): Certificate = checkNotNull(keys).getCertificate(ALIAS)

    companion object {
        const val ALIAS = "stub"
        val PASSWORD = "stub-pass".toCharArray()

        // keytool is the JDK's own way to make a key and a self-signed certificate.
        internal fun selfSigned(folder: File): KeyStore {
            val store = File(folder.parentFile, "${folder.name}.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-keystore", store.path, "-storetype", "PKCS12",
                "-storepass", String(PASSWORD), "-keypass", String(PASSWORD),
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            return KeyStore.getInstance("PKCS12").apply {
                store.inputStream().use { load(it, PASSWORD) }
                store.delete()
            }
        }

        internal fun serverTls(keys: KeyStore): SSLContext {
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, PASSWORD) }
            return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        }
    }
}
