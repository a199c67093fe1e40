/*
 * Stores LocalDate and Instant as ISO-8601 text and parses it back, with null passed through
 * unchanged; date text sorts in calendar order, which BETWEEN and ORDER BY on dates need.
 */
package com.pribenex.data.local

import androidx.room.TypeConverter
import java.time.Instant
import java.time.LocalDate

class RoomConverters {
    @TypeConverter
    fun localDateToString(value: LocalDate?): String? = value?.toString()

    @TypeConverter
    fun stringToLocalDate(value: String?): LocalDate? = value?.let { LocalDate.parse(it) }

    @TypeConverter
    fun instantToString(value: Instant?): String? = value?.toString()

    @TypeConverter
    fun stringToInstant(value: String?): Instant? = value?.let { Instant.parse(it) }
}
