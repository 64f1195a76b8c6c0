/*
 * Describes a user's reading statistics, with JSON field names set by Gson's SerializedName, and
 * per-form figures in FormStats. The companion builds lists of (start, end) Calendar pairs
 * covering single days or whole months, and turns each pair into a string key through getRangeKey.
 * The today and yesterday helpers clear the time of the given instant before building their range.
 */
package com.garvira.android.models

import com.garvira.android.extensions.clearTime
import com.garvira.android.extensions.copyWithLastDayOfMonth
import com.garvira.android.extensions.isSameDay
import com.garvira.android.extensions.plusDays
import com.garvira.android.extensions.plusMonths
import com.garvira.android.extensions.setDate

import com.google.gson.annotations.SerializedName

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Every counter defaults to 0 and reading defaults to null, so only reading needs a null check.
 */
data class ReadingStatistics(
    @SerializedName("bookstore_visits") val bookstoreVisits : Int = 0,
    @SerializedName("collected_forms") val collectedForms : Int = 0,
    @SerializedName("days_objective_attained") val daysObjectiveAttained : Int = 0,
    @SerializedName("finished_forms") val finishedForms : Int = 0,
    @SerializedName("glosing_days") val glosingDays : Int = 0,
    @SerializedName("longest_reading_streak") val longestReadingStreak : Int = 0,
    val reading : List<FormStats>? = null,
    @SerializedName("reading_days") val readingDays : Int = 0,
    val reviews : Int = 0,
    @SerializedName("started_forms") val startedForms : Int = 0
) {

    data class FormStats(
        val annotations : Int = 0,
        @SerializedName("form") val formId : String,
        val highlights : Int = 0,
        @SerializedName("pages_read") val pagesRead : Int = 0,
        val reactions : Int = 0,
        @SerializedName("reading_time") val readingTimeSeconds : Double = 0.0,
        val replies : Int = 0
    ) {
    }

    companion object {

        /**
         * Cannot collide with getRangeKey output, which is always digits and one hyphen.
         */
        const val ALL_TIME_KEY = "all-time"

        /**
         * Builds one pair per day offset from 0 to length - 1, with the same day at both ends; a
         * length of 3 gives offsets 0, 1 and 2, and 0 gives an empty list.
         */
        fun getDailyRanges(startDate : Calendar, length : Int) : List<Pair<Calendar, Calendar>> =
            (0 until length).map { day ->
                plusDays(startDate, day) to plusDays(startDate, day)
            }

        /**
         * Both end days are included, so equal start and end dates give exactly one pair.
         */
        fun getDailyRanges(startDate : Calendar, endDate : Calendar) : List<Pair<Calendar, Calendar>> = generateSequence(startDate) {
            if (!isSameDay(it, endDate)) {
                plusDays(it, 1)
            } else {
                null
            }
        }.map { it to it }.toList()

        /**
         * Each pair runs from the first day of a month to copyWithLastDayOfMonth of that same
         * month.
         */
        fun getMonthlyRanges(startYear : Int, startMonth : Int, length : Int) : List<Pair<Calendar, Calendar>> {
            val firstDay = GregorianCalendar().also { setDate(it, startYear, startMonth, 1) }
            return (0 until length).map { month ->
                plusMonths(firstDay, month).let { it to copyWithLastDayOfMonth(plusMonths(firstDay, month)) }
            }
        }

        /**
         * Formats as YYYYMMDD-YYYYMMDD with Locale.ROOT so digits stay ASCII; MONTH is zero-based,
         * so January's 0 becomes "01".
         */
        fun getRangeKey(startDate : Calendar, endDate : Calendar) =
            "${"%04d".format(Locale.ROOT, startDate.get(Calendar.YEAR))}${"%02d".format(Locale.ROOT, startDate.get(Calendar.MONTH) + 1)}${"%02d".format(Locale.ROOT, startDate.get(
                Calendar.DAY_OF_MONTH))}-${"%04d".format(Locale.ROOT, endDate.get(
                Calendar.YEAR))}${"%02d".format(Locale.ROOT, endDate.get(Calendar.MONTH) + 1)}${"%02d".format(Locale.ROOT, endDate.get(Calendar.DAY_OF_MONTH))}"

        fun getRangeKey(range : Pair<Calendar, Calendar>) = getRangeKey(range.first, range.second)

        fun getTodayKey(now : Long = System.currentTimeMillis()) = getRangeKey(getTodayRange(now))

        /**
         * Both ends of the pair are the same Calendar instance.
         */
        fun getTodayRange(now : Long = System.currentTimeMillis()) = GregorianCalendar().also {
            it.timeInMillis = now
            clearTime(it)
        }.let { it to it }

        fun getYesterdayKey(now : Long = System.currentTimeMillis()) = getRangeKey(getYesterdayRange(now))

        /**
         * Steps one day back from today's cleared start, then uses that day for both ends.
         */
        fun getYesterdayRange(now : Long = System.currentTimeMillis()) = GregorianCalendar().also {
            it.timeInMillis = now
            clearTime(it)
        }.let { plusDays(it, -1) }.let { it to it }
    }
}
