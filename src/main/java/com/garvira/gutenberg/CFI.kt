/*
 * Orders and serialises a reading position made of a path of integer indices plus a character
 * offset. Comparison walks the shared path prefix first, then the path length, then the offset.
 * The adapter converts the position to and from a string such as "/4/2:7".
 */
package com.garvira.gutenberg

import androidx.annotation.Keep
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

@Keep
data class CFI(val indices: List<Int>, val offset: Int) : Comparable<CFI> {

    /**
     * Example: [2,4] against [2,4,1] matches on the shared prefix, so the shorter path gives -1;
     * [2,6] against [2,4,1] gives 1 at the second index before length is considered.
     */
    override fun compareTo(other: CFI): Int {
        indices.indices.forEach { i ->
            if (i < other.indices.size) {
                if (indices[i] < other.indices[i]) {
                    return -1
                }
                if (indices[i] > other.indices[i]) {
                    return 1
                }
            }
        }
        return when {
            indices.size < other.indices.size -> -1
            indices.size > other.indices.size -> 1
            offset < other.offset -> -1
            offset > other.offset -> 1
            else -> 0
        }
    }

    internal class JsonAdapter {
        @FromJson
        fun fromJson(str: String?): CFI? {
            if (str == null) return null

            val indices = mutableListOf<Int>()
            var i = 0
            while (i < str.length && str[i] != ':') {
                if (str[i].isDigit()) {
                    val start = i
                    i += 1
                    while (i < str.length && str[i].isDigit()) { i += 1 }
                    indices += str.substring(start, i).toInt()
                } else {
                    i += 1
                }
            }
            val offset = if (i < str.length && str[i] == ':') {
                str.substring(i + 1).toInt()
            }
            else { 0 }
            return CFI(indices, offset)
        }

        @ToJson
        fun toJson(cfi: CFI?): String? {
            // Writes the same shape the parser reads, so "/4/2:7" round-trips unchanged.
            return if (cfi == null) null
            else "/" + cfi.indices.joinToString("/") + ":" + cfi.offset
        }
    }
}
