package jp.selsadex.kanjisenpai.app

import android.util.Base64
import java.io.InputStream
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA decryption with a private key.
 */
object RsaKeyCipher {
    /**
     * Reads a PKCS#8 RSA private key, PEM or Base64; throws when the stream holds none.
     */
    fun readPrivateKey(input: InputStream): PrivateKey {
        // PEM header and footer lines are dropped and the rest joined, so PEM and plain Base64
        // read alike.
        val text = input.bufferedReader().use { it.readText() }
            .lines().filterNot { it.startsWith("-----") }.joinToString("")
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(text, Base64.DEFAULT)))
    }

    /**
     * The text that the Base64 ciphertext holds; null when the key can't decrypt it.
     */
    fun decrypt(key: PrivateKey, base64: String): String? {
        // Any failure, bad Base64 or a wrong key, gives null.
        return try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
            String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)))
        } catch (e: Exception) {
            null
        }
    }
}
