/*
 * Maps java.time weekdays, given directly or taken from a date, to short Chinese labels.
 */
package com.pribenex.core.time

import java.time.DayOfWeek
import java.time.LocalDate

/** Short Chinese weekday labels (周一..周日). */
fun DayOfWeek.chineseShortName(): String = when (this) {
    DayOfWeek.MONDAY -> "周一"
    DayOfWeek.TUESDAY -> "周二"
    DayOfWeek.WEDNESDAY -> "周三"
    DayOfWeek.THURSDAY -> "周四"
    DayOfWeek.FRIDAY -> "周五"
    DayOfWeek.SATURDAY -> "周六"
    DayOfWeek.SUNDAY -> "周日"
}

/**
 * Uses the date's own weekday, so no time zone is involved.
 */
fun LocalDate.chineseWeekday(): String = dayOfWeek.chineseShortName()
