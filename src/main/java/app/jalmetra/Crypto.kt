package app.jalmetra

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import timber.log.Timber

/**
 * Encrypts the small secrets the app stores (account tokens, pending checkouts, store
 * credentials) with AES-256-GCM. The stored form is the 12-byte IV followed by the ciphertext
 * and its tag. The key lives in the Android keystore where the device has one, otherwise in an
 * app-private key file (no backup), which [init] points at.
 */
object Crypto {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "app_secrets"
    private const val IV_SIZE = 12
    private const val TAG_BITS = 128
    private const val KEY_SIZE = 32

    @Volatile
    private var keyFile: File? = null

    private var key: SecretKey? = null

    /** Gives the folder for the key file, used where the Android keystore is unavailable. */
    fun init(context: Context) {
        keyFile = File(context.noBackupFilesDir, "secrets.key")
    }

    fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The cipher picks a fresh random IV for every call; it is stored in front of the output.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        return cipher.iv + cipher.doFinal(plain)
    }

    /** Throws when [data] was not made by [encrypt] with this app's key (GCM tag check). */
    fun decrypt(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE))
        return cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE)
    }

    @Synchronized
    private fun key(): SecretKey = key ?: (keystoreKey() ?: fileKey()).also { key = it }

    private fun keystoreKey(): SecretKey? {
        val store = try {
            KeyStore.getInstance(KEYSTORE).apply { load(null) }
        } catch (e: Exception) {
            // No Android keystore here (e.g. off a device): the key file is used instead.
            Timber.tag("Crypto").i("Android keystore unavailable (${e.javaClass.simpleName}), using the key file")
            return null
        }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_SIZE * 8)
                .build(),
        )
        return generator.generateKey()
    }

    private fun fileKey(): SecretKey {
        val file = checkNotNull(keyFile) { "Crypto.init has not been called" }
        if (file.length() != KEY_SIZE.toLong()) {
            // A missing or damaged key file gets a new key; what the old one sealed no longer
            // decrypts and reads as absent.
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeBytes(ByteArray(KEY_SIZE).also { SecureRandom().nextBytes(it) })
            check(tmp.renameTo(file)) { "Could not store the key file" }
        }
        return SecretKeySpec(file.readBytes(), "AES")
    }
}
