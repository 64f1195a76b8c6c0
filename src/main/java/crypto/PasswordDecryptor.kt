/*
 * Decrypts a framed byte stream whose header carries a password, two salts and an IV, after
 * checking a trailing 32-byte HMAC. decrypt splits the input, derives separate cipher and MAC keys
 * from the configured prefix plus the embedded password through deriveKey, verifies the tag, then
 * decrypts the middle span. CryptoConfig holds shared Mac, Cipher and key factory instances that
 * are reused across calls, and both methods are synchronized on the object. JCA failures surface
 * as CryptoException.
 */
package crypto

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.util.Arrays

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import auth.AuthSession

import codec.Decoder

object PasswordDecryptor {

    @Throws(IOException::class)
    @Synchronized
    fun decrypt(cipherText: InputStream): ByteArray {
        val prefix = CryptoConfig.prefix
        val keySalt = ByteArray(8)
        val macSalt = ByteArray(8)
        val iv = ByteArray(16)
        val expectedMac = ByteArray(32)
        // The array backs the buffer from offset 0, so buffer positions double as array offsets in
        // the mac.update and cipher.doFinal calls below.
        val buffer = ByteBuffer.wrap(cipherText.readBytes())
        if (buffer.limit() == 0)
            throw CryptoException("Empty inputstream")
        // Layout: password length, password, two skipped bytes, key salt, MAC salt, IV, cipher text, HMAC
        val passwordLength = buffer.get().toInt()
        val password = ByteArray(passwordLength)
        buffer.get(password)

        buffer.get()
        buffer.get()
        buffer.get(keySalt)
        buffer.get(macSalt)
        buffer.get(iv)

        // The mark saves the cipher text start, just after the IV, while the tag is read from the
        // end; reset returns there.
        buffer.mark()
        buffer.position(buffer.limit() - 32)
        buffer.get(expectedMac)
        buffer.reset()

        val passwordChars = (prefix!! + String(password)).toCharArray()
        val key = deriveKey(keySalt, passwordChars)
        val macKey = deriveKey(macSalt, passwordChars)

        val mac = CryptoConfig.mac
        try {
            mac.init(macKey)
            // Covers everything after the password up to the tag: a 5-byte password in a 100-byte
            // input gives offset 6 and length 62.
            mac.update(buffer.array(), passwordLength + 1, buffer.limit() - 32 - passwordLength - 1)
            if (!Arrays.equals(mac.doFinal(), expectedMac)) {
                throw IncorrectMacException("Incorrect value.")
            }
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Failed to decrypt message.", e)
        }

        val cipher = CryptoConfig.cipher
        var plainText: ByteArray
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            // Cipher text lies between IV and tag: with a 5-byte password the header is
            // 1+5+2+8+8+16 = 40 bytes, so a 100-byte input leaves 28 bytes.
            plainText = cipher.doFinal(buffer.array(), buffer.position(), buffer.remaining() - 32)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Failed to decrypt message.", e)
        }

        return plainText
    }

    @Synchronized
    private fun deriveKey(salt: ByteArray, password: CharArray): SecretKey {
        try {
            val config = CryptoConfig
            val spec = PBEKeySpec(password, salt, CryptoConfig.iterations, CryptoConfig.keyLengthInBits)
            val key = config.keyFactory.generateSecret(spec)
            val encryptedBytes = key.encoded
            return SecretKeySpec(encryptedBytes, CryptoConfig.algorithmName)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Failed to generate key from password", e)
        }

    }

    /**
     * Initialized on first access; AuthSession.keychain must be non-null by then, or
     * initialization fails.
     */
    object CryptoConfig {

        val prefix = Decoder.decode(AuthSession.keychain!!.prefixPosition)
        val mac: Mac = Mac.getInstance(Decoder.decode(AuthSession.keychain!!.hmacPosition))
        val cipher: Cipher = Cipher.getInstance(Decoder.decode(AuthSession.keychain!!.cipherKeyPosition))
        val keyFactory: SecretKeyFactory = SecretKeyFactory.getInstance(Decoder.decode(AuthSession.keychain!!.pbkPosition))

        val algorithmName = Decoder.decode(AuthSession.keychain!!.algorithmPosition)
        val keyLengthInBits = 256
        val iterations = 2000
    }


    private class IncorrectMacException(message: String) : CryptoException(message)

    open class CryptoException : IOException {
        constructor(message: String) : super(message)
        constructor(message: String, e: Throwable) : super(message, e)
    }
}
