/*
 * Holds only a status code, which is 0 when none is passed to the constructor.
 */
package com.garvira.android.network.models

data class RawResponse(val status: Int = 0)
