/*
 * Enforces amount-entry rules: at most 9 integer digits, at most 2 decimals, one decimal point and
 * no redundant leading zero. append applies them to keystrokes one character at a time. sanitize
 * rebuilds a valid value from arbitrary text and then strips leading zeros.
 */
package com.pribenex.core.money

/**
 * 金额输入的逐字符校验：限制整数位 9 位、小数最多 2 位，自动剔除前导 0，
 * 并把单独的 `.` 补成 `0.`。
 */
object AmountInput {
    const val MAX_INTEGER_DIGITS = 9
    private const val MAX_DECIMALS = 2
    private const val DECIMAL_POINT = '.'

    /** 把一串字符逐个追加到当前值上。 */
    fun append(current: String, input: String): String {
        var result = current
        for (ch in input) {
            result = appendChar(result, ch)
        }
        return result
    }

    /**
     * Characters other than digits and the point are ignored. For example, "" + "." gives "0.",
     * "0" + "5" gives "5", and "12.34" + "5" stays "12.34".
     */
    private fun appendChar(current: String, ch: Char): String = when {
        ch == DECIMAL_POINT -> {
            if (DECIMAL_POINT in current) current
            else if (current.isEmpty()) "0." else "$current."
        }

        ch.isDigit() -> {
            val dot = current.indexOf(DECIMAL_POINT)
            if (dot >= 0) {
                // 已经有小数点，小数部分最多 2 位
                if (current.length - dot - 1 < MAX_DECIMALS) current + ch else current
            } else if (current == "0") {
                // 整数部分只剩一个 0 时，新数字直接替换掉它（剔除前导 0）
                ch.toString()
            } else if (current.length < MAX_INTEGER_DIGITS) current + ch else current
        }

        else -> current
    }

    fun backspace(current: String): String =
        if (current.isEmpty()) "" else current.dropLast(1)

    /** 清洗任意输入：只保留数字和第一个小数点，并套用整数位和小数位的限制。 */
    fun sanitize(input: String): String {
        if (input.isEmpty()) return ""
        val cleaned = StringBuilder()
        var seenDot = false
        for (ch in input) {
            when (ch) {
                in '0'..'9' -> {
                    // The integer limit only applies before the point; once a point is present,
                    // the decimals are counted instead.
                    val underLimit = if (seenDot) {
                        cleaned.length - cleaned.indexOf(DECIMAL_POINT) - 1 < MAX_DECIMALS
                    } else cleaned.length < MAX_INTEGER_DIGITS
                    if (underLimit) cleaned.append(ch)
                }
                DECIMAL_POINT -> if (!seenDot) {
                    seenDot = true
                    // Gives the point a leading zero, so ".5" is cleaned to "0.5".
                    if (cleaned.isEmpty()) cleaned.append('0')
                    cleaned.append(DECIMAL_POINT)
                }
            }
        }
        // For example, "a00.1.59" keeps "00.15" (the second point is skipped and the "9" exceeds
        // two decimals), which becomes "0.15".
        return stripLeadingZeros(cleaned.toString())
    }

    // "000150" -> "150"，"0.50" 保持不变；保留至少一个 "0"（"0" / "0.50" 本身不受影响）。
    private fun stripLeadingZeros(value: String): String {
        if (value.isEmpty()) return value
        val dot = value.indexOf(DECIMAL_POINT)
        val intPart = if (dot >= 0) value.substring(0, dot) else value
        val fracPart = if (dot >= 0) value.substring(dot) else ""
        // sanitize never produces this case, because it always puts a digit before the point.
        if (intPart.isEmpty()) return value
        if (intPart.length == 1 && intPart == "0") return value
        val stripped = intPart.trimStart('0').ifEmpty { "0" }
        return stripped + fracPart
    }
}
