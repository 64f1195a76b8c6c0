// Stand-in for the app's hidden-string decoder (secure.SecureCode), which is not in the source: it
// hands back the code it is given, undecoded. No decoder is written for the app's hidden strings.
package secure

object SecureCode {
    fun decode(code: Int): String? = code.toString()
}
