// Stand-in for the app's hidden-string decoder (codec.Decoder), which is not in the source: it hands
// back the keychain position it is given, undecoded. No decoder is written for the app's hidden
// strings, so crypto.PasswordDecryptor cannot open protected book assets here.
package codec

object Decoder {
    fun decode(position: Int): String = position.toString()
}
