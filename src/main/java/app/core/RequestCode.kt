/*
 * Defines a fixed set of request identifiers for sign-in flows, permission requests, school and
 * ebook choosers, and image pickers. Each identifier maps to a distinct integer derived from its
 * position in the declaration.
 */
package app.core

enum class RequestCode {
    /**
     * Codes follow declaration order, so APPLE_AUTH maps to 1000 and CHOOSE_SCHOOL to 1002.
     * Inserting or reordering entries shifts every later code.
     */
    APPLE_AUTH,
    CHOOSE_UPLOADED_EBOOK,
    CHOOSE_SCHOOL,

    // Self explanatory request codes below
    CLEVER_AUTH, GOOGLE_SIGN_IN, HARLEQUIN_AUTH, HARPER_COLLINS_AUTH, MICROSOFT_AUTH,
    REQUEST_GOOGLE_CLASSROOM_SCOPES, REQUEST_RECORD_AUDIO_PERMISSION,
    SIMON_SCHUSTER, TWITTER_AUTH, WSJ_AUTH,

    // Image picker results, camera vs. gallery
    IMAGE_PICKER_CAMERA_SHARE,
    IMAGE_PICKER_GALLERY_SHARE,
    IMAGE_PICKER_CAMERA_IMAGE,
    IMAGE_PICKER_GALLERY_IMAGE,
    IMAGE_PICKER_CAMERA_COVER,
    IMAGE_PICKER_GALLERY_COVER,
    IMAGE_PICKER_CAMERA_IMAGE_GROUP,
    IMAGE_PICKER_GALLERY_IMAGE_GROUP,
    IMAGE_PICKER_CAMERA_COVER_GROUP,
    IMAGE_PICKER_GALLERY_COVER_GROUP,
    IMAGE_PICKER_CAMERA_IMAGE_COURSE,
    IMAGE_PICKER_GALLERY_IMAGE_COURSE,
    IMAGE_PICKER_CAMERA_COVER_COURSE,
    IMAGE_PICKER_GALLERY_COVER_COURSE,
    IMAGE_PICKER_CAMERA_CREATE_COURSE_IMAGE,
    IMAGE_PICKER_GALLERY_CREATE_COURSE_IMAGE,
    IMAGE_PICKER_CAMERA_CREATE_COURSE_COVER,
    IMAGE_PICKER_GALLERY_CREATE_COURSE_COVER;


    /**
     * The request code is the ordinal offset by 1000.
     */
    fun toRequestCode(): Int = this.ordinal + 1000

    /**
     * Recomputed on each read by delegating to toRequestCode, so both always return the same
     * value.
     */
    val code: Int get() = toRequestCode()
}
