/*
 * Groups small user and device payload shapes under one outer class; each nested type holds one or
 * two fields.
 */
package com.garvira.android.network.models

import com.google.gson.annotations.SerializedName

class HTTPUser {
    data class HTTPDevice(val name: String, val token: String)
    data class RequestToken(val token: String)
    data class DeviceToken(val device: HTTPDevice)
    data class UserResult(val user: String)
    data class UserStripe(val stripe: String?) {}

    /**
     * The app's ReadingObjectives is written out in full because this nested class has the same
     * simple name.
     */
    data class ReadingObjectives(
        @SerializedName("reading_objectives") val value: com.garvira.android.models.ReadingObjectives
    )
}
