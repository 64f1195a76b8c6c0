/*
 * Models a span of one user's stats as either a seven-day week from a given start or a whole
 * calendar year. Each variant exposes start and end dates as Calendars. Week and year variants
 * never compare equal to each other. Equality and hashing use only userId plus the start date or
 * year, so the callbacks attached afterwards never change how periods compare or hash.
 */
package com.garvira.android.features.stats

import android.content.Context
import com.garvira.android.extensions.plusDays
import com.garvira.android.extensions.setDate
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * A period of a user's stats, with optional callbacks set after creation.
 */
sealed class StatsPeriod {
    abstract val userId: String
    abstract val startDate: Calendar
    abstract val endDate: Calendar
    /**
     * These mutable callbacks are left out of every equals and hashCode below, so two periods that
     * differ only in callbacks are equal.
     */
    var createCallback: ((Context) -> Unit)? = null
    var clickCallback: ((Context) -> Unit)? = null

    class WeeklyPeriod(override val userId: String, override val startDate: Calendar) : StatsPeriod() {
        /**
         * Computed on each read as six days past startDate, so the week counts seven days
         * including both ends.
         */
        override val endDate: Calendar
            get() = startDate.plusDays(6)

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WeeklyPeriod) return false

            if (this.userId != other.userId) return false
            // Calendar.equals compares the exact instant and calendar settings such as time zone,
            // so two starts on the same day at different times are unequal.
            if (this.startDate != other.startDate) return false
            return true
        }

        override fun hashCode(): Int {
            var result = userId.hashCode()
            result = 31 * result + startDate.hashCode()
            return result
        }

        override fun toString(): String {
            return "Week(userId=$userId, startDate=$startDate)"
        }
    }

    class MonthlyPeriod(override val userId: String, val year: Int) : StatsPeriod() {
        /**
         * A new GregorianCalendar is built on every read, so a caller that changes the returned
         * Calendar does not affect the period.
         */
        override val startDate: Calendar
            get() = GregorianCalendar().apply {
                setDate(year, Calendar.JANUARY, 1)
            }
        override val endDate: Calendar
            get() = GregorianCalendar().apply {
                // Ends on December 31 of the same year, so the period spans the whole calendar
                // year.
                setDate(year, Calendar.DECEMBER, 31)
            }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MonthlyPeriod) return false

            if (this.userId != other.userId) return false
            if (this.year != other.year) return false

            return true
        }

        /**
         * Mirrors equals by mixing only userId and year.
         */
        override fun hashCode(): Int {
            var result = userId.hashCode()
            result = 31 * result + year
            return result
        }

        override fun toString(): String {
            return "Year(userId=$userId, year=$year)"
        }
    }
}
