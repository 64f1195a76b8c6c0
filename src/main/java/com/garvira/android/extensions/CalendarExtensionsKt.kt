/*
 * Day, week and month arithmetic on java.util.Calendar, built on clone. The Of-named functions at
 * the end repeat some of it with the calendar as first argument, renamed on the JVM so they do not
 * clash with the extensions.
 */
package com.garvira.android.extensions

import java.util.Calendar

/**
 * Calendar arithmetic for the reading statistics. Every function but clearTime and setDate leaves
 * the receiver unchanged and returns a copy.
 */
fun Calendar.clearTime() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * The month is zero-based, as in Calendar.set, so 0 is January; the time of day is left as it was.
 */
fun Calendar.setDate(year: Int, month: Int, dayOfMonth: Int) {
    set(year, month, dayOfMonth)
}

fun Calendar.copy(): Calendar = clone() as Calendar

/**
 * Calendar.add carries over into the month and year, e.g. Jan 31 plus 1 day gives Feb 1.
 */
fun Calendar.plusDays(days: Int): Calendar = copy().apply { add(Calendar.DAY_OF_MONTH, days) }

/**
 * Calendar.add clamps the day, e.g. Jan 31 plus 1 month gives the last day of February.
 */
fun Calendar.plusMonths(months: Int): Calendar = copy().apply { add(Calendar.MONTH, months) }

fun Calendar.copyWithoutTime(): Calendar = copy().apply { clearTime() }

fun Calendar.copyWithFirstDayOfMonth(): Calendar = copy().apply { set(Calendar.DAY_OF_MONTH, 1) }

/**
 * The maximum is taken on the copy, so it follows that month and year, e.g. 28 or 29 for February.
 */
fun Calendar.copyWithLastDayOfMonth(): Calendar =
    copy().apply { set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)) }

/**
 * Keeps the time of day and takes at most six steps back.
 */
fun Calendar.copyWithFirstDayOfWeek(): Calendar = copy().apply {
    // Steps back to the locale's first day of the week, e.g. Monday in most of Europe.
    while (get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) add(Calendar.DAY_OF_MONTH, -1)
}

/**
 * Ignores the time of day; each calendar's fields are read in its own time zone.
 */
fun Calendar.isSameDay(other: Calendar): Boolean =
    get(Calendar.YEAR) == other.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)

fun Calendar.isSameWeek(other: Calendar): Boolean =
    copyWithFirstDayOfWeek().isSameDay(other.copyWithFirstDayOfWeek())

// The same functions called with the calendar as first argument.
@JvmName("clearTimeOf")
fun clearTime(calendar: Calendar) = calendar.clearTime()

@JvmName("setDateOf")
fun setDate(calendar: Calendar, year: Int, month: Int, dayOfMonth: Int) = calendar.setDate(year, month, dayOfMonth)

@JvmName("plusDaysOf")
fun plusDays(calendar: Calendar, days: Int) = calendar.plusDays(days)

@JvmName("plusMonthsOf")
fun plusMonths(calendar: Calendar, months: Int) = calendar.plusMonths(months)

@JvmName("copyWithoutTimeOf")
fun copyWithoutTime(calendar: Calendar) = calendar.copyWithoutTime()

@JvmName("copyWithLastDayOfMonthOf")
fun copyWithLastDayOfMonth(calendar: Calendar) = calendar.copyWithLastDayOfMonth()

@JvmName("isSameDayOf")
fun isSameDay(calendar: Calendar, other: Calendar) = calendar.isSameDay(other)
