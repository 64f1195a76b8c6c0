/*
 * Ties an encrypted file to form, segmentation and asset ids and exposes its decrypted bytes or
 * UTF-8 text, giving null on any failure. Equality and hashing cover all four fields, while
 * toString shows only the ids. The parcel carries the three ids and then the file path, and
 * CREATOR reads them back in that same order.
 */
package app.asset

import android.os.Parcel
import android.os.Parcelable
import app.core.AppComponent
import crypto.PasswordDecryptor
import java.io.File
import java.io.FileNotFoundException

// Asset file stored for a form segmentation; its contents are read through decryption.
class Asset(
        val formId: String,
        val segmentationId: String,
        val assetId: String,
        val file: File,
): Parcelable, AppComponent {

    /**
     * Every Throwable is caught, so callers only ever see null. A missing file returns null
     * quietly. Any other failure is logged with the three ids and deletes the file, so later calls
     * hit FileNotFoundException and return null without logging.
     */
    fun readDecrypted(): ByteArray? = try {
        file.inputStream().use { fileInputStream ->
            PasswordDecryptor.decrypt(fileInputStream)
        }
    } catch (e: Throwable) {
        if (e !is FileNotFoundException) {
            eventReporter.logInfo("asset decryption error", e, null, mapOf(
                    "form" to formId,
                    "segmentation" to segmentationId,
                    "asset" to assetId))

            // Unexpected error (not just a missing file)
            file.delete()
        }

        null
    }

    /**
     * Gives null whenever readDecrypted does, including after it has deleted the file.
     */
    fun decryptToString(): String? {
        readDecrypted()?.let {
            return String(it, Charsets.UTF_8)
        }

        return null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Asset) return false

        if (formId != other.formId) return false
        if (segmentationId != other.segmentationId) return false
        if (assetId != other.assetId) return false
        if (file != other.file) return false

        return true
    }

    override fun hashCode(): Int {
        var result = formId.hashCode()
        result = 31 * result + segmentationId.hashCode()
        result = 31 * result + assetId.hashCode()
        result = 31 * result + file.hashCode()
        return result
    }

    /**
     * Built from the path on each access and never stored, so a file at a/b has sidecar
     * a/b.sidecar. It takes no part in equality or the parcel.
     */
    val sidecarFile: File get() = File(file.path + ".sidecar")

    override fun toString(): String {
        return "Asset($formId/$segmentationId/$assetId)"
    }

    /**
     * The write order here must match createFromParcel: form, segmentation, asset id, then path.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(formId)
        dest.writeString(segmentationId)
        dest.writeString(assetId)
        dest.writeString(file.path)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Asset> = object : Parcelable.Creator<Asset> {
            // A null or blank value in any field fails require with IllegalArgumentException, so
            // an Asset holding a blank id can be written but not read back.
            override fun createFromParcel(source: Parcel): Asset {
                val formId = source.readString()
                require(!formId.isNullOrBlank())
                val segmentationId = source.readString()
                require(!segmentationId.isNullOrBlank())
                val assetId = source.readString()
                require(!assetId.isNullOrBlank())
                val path = source.readString()
                require(!path.isNullOrBlank())
                return Asset(formId, segmentationId, assetId, File(path))
            }

            override fun newArray(size: Int): Array<Asset?> {
                return arrayOfNulls(size)
            }
        }
    }

}
