/*
 * Holds string constants naming the account connection types.
 */
package com.garvira.android.models

object UserConnections {
    const val ESIDOC = "esidoc"
    const val GAR = "gar"
    const val GOOGLE = "google"
    const val HARLEQUIN = "harlequin"
    const val MICROSOFT = "microsoft"
}
