// Stand-in for the app's hidden-string cipher (cipher.CodeCipher), which is not in the source: it
// hands back the code it is given, undecoded. No decoder is written for the app's hidden strings.
package cipher

object CodeCipher {
    fun transform(code: Int): String? = code.toString()
}
