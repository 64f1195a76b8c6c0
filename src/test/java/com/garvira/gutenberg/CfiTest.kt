/*
 * Checks how CFI values sort, and how CFI.JsonAdapter reads and writes their string form.
 */
package com.garvira.gutenberg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CfiTest {
    private val adapter = CFI.JsonAdapter()

    @Test
    fun `positions order by path first, the shorter path first on a tie, then by offset`() {
        // Expected order: /2/3/8 comes before /2/4 because 3 is less than 4 at the second step.
        // The two /2/4 positions then go by offset, 3 before 9. /2/4/1 comes last, as the longer
        // path with the same prefix.
        val sorted = listOf(CFI(listOf(2, 4, 1), 0), CFI(listOf(2, 4), 9), CFI(listOf(2, 4), 3), CFI(listOf(2, 3, 8), 0))
            .sorted()
        assertEquals(listOf(CFI(listOf(2, 3, 8), 0), CFI(listOf(2, 4), 3), CFI(listOf(2, 4), 9), CFI(listOf(2, 4, 1), 0)), sorted)
    }

    @Test
    fun `the JSON form reads any separator, defaults the offset and writes back the plain path`() {
        assertEquals(CFI(listOf(2, 4, 6), 3), adapter.fromJson("/2/4[x]/6:3"))
        assertEquals(CFI(listOf(2, 4), 0), adapter.fromJson("/2/4"))
        assertEquals("/2/4/6:3", adapter.toJson(adapter.fromJson("/2/4[x]/6:3")))
        // A non-numeric offset must make fromJson throw NumberFormatException rather than fall
        // back to zero.
        assertTrue(runCatching { adapter.fromJson("/2:x") }.exceptionOrNull() is NumberFormatException)
    }
}
