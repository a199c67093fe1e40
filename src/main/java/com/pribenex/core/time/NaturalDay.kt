/*
 * Finds the calendar date an instant falls on in the given time zone.
 */
package com.pribenex.core.time

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object NaturalDay {
    fun fromInstant(instant: Instant, zoneId: ZoneId): LocalDate = instant.atZone(zoneId).toLocalDate()
}
