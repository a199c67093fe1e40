/*
 * Converts between decimal yuan strings and Long minor units (cents), and formats cents for
 * display or as plain decimals.
 */
package com.pribenex.core.money

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

object MoneyMinorUnit {
    /**
     * "12.5" gives 1250. Blank input or more than two decimals throws IllegalArgumentException.
     * Non-numeric text fails in BigDecimal, and a value outside the Long range fails in
     * longValueExact.
     */
    fun parseDecimalToMinor(input: String): Long {
        val trimmed = input.trim()
        require(trimmed.isNotEmpty()) { "Amount is required" }
        val value = BigDecimal(trimmed)
        require(value.scale() <= 2) { "Amount supports at most two decimal places" }
        return value.movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact()
    }

    fun formatMinor(amountMinor: Long, withSign: Boolean = false): String {
        val negative = amountMinor < 0
        val absolute = abs(amountMinor)
        val yuan = absolute / 100
        val cents = absolute % 100
        // Grouping uses the default locale's separator.
        val integer = "%,d".format(yuan)
        val sign = if (negative) "-" else if (withSign) "+" else ""
        // For example, -123456 gives "-¥1,234.56", and 5 with withSign gives "+¥0.05".
        return "${sign}¥$integer.${cents.toString().padStart(2, '0')}"
    }

    /**
     * Same split as formatMinor but without currency or grouping, so -5 gives "-0.05".
     */
    fun toPlainDecimal(amountMinor: Long): String {
        val negative = amountMinor < 0
        val absolute = abs(amountMinor)
        val yuan = absolute / 100
        val cents = absolute % 100
        val sign = if (negative) "-" else ""
        return "$sign$yuan.${cents.toString().padStart(2, '0')}"
    }
}
