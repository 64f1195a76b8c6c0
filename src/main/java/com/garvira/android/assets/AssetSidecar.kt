package com.garvira.android.assets

import androidx.annotation.Keep
import com.google.gson.Gson
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter

/**
 * The data structure for sidecar files.
 */
@Keep
data class AssetSidecar(
    val viewport: String? = null
) {
    /**
     * Writes this asset sidecar to [file].
     * This method ensures that the file is serialized using UTF-8.
     */
    fun writeTo(file: File) =
        OutputStreamWriter(file.outputStream(), Charsets.UTF_8).use {
            // Serializes this data class reflectively, and Gson omits null fields by default, so a
            // null viewport writes "{}".
            Gson().toJson(this, it)
        }

    companion object {
        /** Reads an asset sidecar from [file]. This method ensures that the file is deserialized using UTF-8. */
        fun readFrom(file: File): AssetSidecar =
            InputStreamReader(file.inputStream(), Charsets.UTF_8).use {
                // Gson returns null for an empty file even though the return type is non-null, and
                // it fills fields reflectively, so a missing "viewport" key leaves it null.
                Gson().fromJson(it, AssetSidecar::class.java)
            }
    }
}
