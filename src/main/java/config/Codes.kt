/*
 * Holds five abstract codes and read-only aliases that return them unchanged and in order, from
 * CLIENT_ID as codeOne to TWITTER_SECRET as codeFive. Each alias reads the subclass's value again
 * on every access.
 */
package config

/**
 * The flavour's hidden codes (app.core.FlavorCodes). The named codes are read through
 * cipher.CodeCipher, which hands back what it is given: no code is decoded here.
 */
abstract class Codes {
    abstract val codeOne: Int
    abstract val codeTwo: Int
    abstract val codeThree: Int
    abstract val codeFour: Int
    abstract val codeFive: Int

    val CLIENT_ID: Int get() = codeOne
    val CLIENT_SECRET: Int get() = codeTwo
    val API_KEY: Int get() = codeThree
    val TWITTER: Int get() = codeFour
    val TWITTER_SECRET: Int get() = codeFive
}
