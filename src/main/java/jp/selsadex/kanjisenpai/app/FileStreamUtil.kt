package jp.selsadex.kanjisenpai.app

import android.util.Base64
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stream helpers: copying, and AES encryption keyed by a string (each encrypted stream or string
 * starts with its random IV).
 */
object FileStreamUtil {
    private const val IV_SIZE = 16

    /**
     * Copies everything, then flushes and closes the output; the input stays open.
     */
    fun copy(input: InputStream, output: OutputStream) {
        output.use { input.copyTo(it) }
    }

    fun encrypt(key: String, output: OutputStream): OutputStream {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        output.write(iv)
        // The 16 IV bytes go out unencrypted ahead of the ciphertext, and decrypt() reads them
        // back first. Closing the returned stream writes the final padded block.
        return CipherOutputStream(output, cipher(Cipher.ENCRYPT_MODE, key, iv))
    }

    fun decrypt(key: String, input: InputStream): InputStream {
        val iv = ByteArray(IV_SIZE)
        var read = 0
        // read() may return fewer bytes than asked, so it loops until all 16 are in; at end of
        // stream the rest stay zero.
        while (read < IV_SIZE) {
            val n = input.read(iv, read, IV_SIZE - read)
            if (n < 0) break
            read += n
        }
        return CipherInputStream(input, cipher(Cipher.DECRYPT_MODE, key, iv))
    }

    /**
     * Base64 (NO_WRAP) of the encrypted UTF-8 text.
     */
    fun encrypt(key: String, text: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        // Layout: 16 IV bytes, then the ciphertext; e.g. 5 bytes of text pad to 16, giving 32
        // bytes before Base64.
        return Base64.encodeToString(iv + cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * The text that [encrypt] gave as Base64 with the flags; "" when there is none or it can't be
     * decrypted with the key.
     */
    fun decrypt(key: String, text: String, flags: Int): String {
        return try {
            val bytes = Base64.decode(text, flags)
            // The first 16 bytes are the IV; input shorter than that throws and gives "".
            String(cipher(Cipher.DECRYPT_MODE, key, bytes.copyOf(IV_SIZE)).doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The stream of a list file (.ks). The lists are plain zip files, so it is the stream itself.
     */
    fun wrap(name: String, input: InputStream): InputStream = input

    /**
     * Sentence text as stored, encrypted with the word as key.
     */
    fun pack(key: String, text: String): String? = encrypt(key, text)

    fun unpack(key: String, packed: String): String? = decrypt(key, packed, Base64.NO_WRAP)

    private fun cipher(mode: Int, key: String, iv: ByteArray): Cipher {
        // Any string gives an AES-128 key: the first 16 bytes of its SHA-256.
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).copyOf(16)
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv)) }
    }
}
