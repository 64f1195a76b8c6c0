/*
 * Optional ids of a form's epub, audio and pdf versions.
 */
package com.garvira.android.models

data class Forms(
    val epub: String? = null,
    val audio: String? = null,
    val pdf: String? = null
) {
    fun getIds(): List<String> = listOfNotNull(epub,audio, pdf)

    /**
     * Prefers epub, then pdf, then audio; getIds lists audio before pdf.
     */
    val firstFormAvailable: String?
        get() = epub ?: pdf ?: audio
}
