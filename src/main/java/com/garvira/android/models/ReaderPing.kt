/*
 * Holds a Serializable reading ping whose equals compares sentence, timestamp and identifier,
 * while hashCode sums only the sentence and the timestamp hash.
 */
package com.garvira.android.models

import java.io.Serializable

data class ReaderPing(val sentence: Int,
                      val timestamp: EpochTimestamp,
                      val identifier: String) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only an object of exactly the same class can be equal, and a null other fails here too.
        if (javaClass != other?.javaClass) return false

        other as ReaderPing

        if (sentence != other.sentence) return false
        if (timestamp != other.timestamp) return false
        if (identifier != other.identifier) return false

        return true
    }

    // The identifier is left out of the hash; it is still consistent with equals.
    override fun hashCode(): Int {
        // Int addition wraps on overflow, which still gives a valid hash.
        return sentence + timestamp.hashCode()
    }

    data class PostBody(
            val created: Double,
            val session: String)
}
