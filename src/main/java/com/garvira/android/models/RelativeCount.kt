/*
 * Represents a count that is either exact (EQ) or only a lower bound (GTE), parsed from a
 * space-separated header such as "gte 100". Arithmetic changes exact counts only; a lower bound is
 * returned unchanged.
 */
package com.garvira.android.models

data class RelativeCount(
    val relation: Relation,
    val value: Int) {

    enum class Relation {
        EQ, GTE
    }

    val hasAny : Boolean
        get() = hasMoreThan(0)

    val hasNone : Boolean
        get() = !hasAny

    /**
     * A GTE count answers true for any minValue.
     */
    fun hasMoreThan(minValue: Int) = when (relation) {
        Relation.EQ -> value > minValue
        Relation.GTE -> true
    }

    /**
     * Exact values clamp at zero, so eq(2) - 5 gives eq(0).
     */
    operator fun minus(count: Int): RelativeCount = when (relation) {
        Relation.EQ -> copy(value = maxOf(0, value - count))
        Relation.GTE -> this
    }

    operator fun plus(count: Int): RelativeCount = when (relation) {
        Relation.EQ -> copy(value = value + count)
        Relation.GTE -> this
    }

    companion object {

        fun eq(value: Int) = RelativeCount(
            Relation.EQ,
            value
        )

        /**
         * Extra tokens after the second are ignored; a non-numeric value makes toInt throw
         * NumberFormatException.
         */
        fun fromXGarviraCount(header: String) = header
            .split(' ')
            .also {
                if (it.size < 2) {
                    throw IllegalArgumentException("malformed relative count: '$header'")
                }
            }
            .let {
                RelativeCount(
                    when (it[0]) {
                        "eq" -> Relation.EQ
                        "gte" -> Relation.GTE
                        else -> throw IllegalArgumentException("malformed relative count: '$header'")
                    },
                    it[1].toInt()
                )
            }
    }
}
