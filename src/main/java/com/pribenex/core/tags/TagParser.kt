/*
 * Turns free text into a list of unique, lowercase tags.
 */
package com.pribenex.core.tags

object TagParser {
    fun parse(input: String): List<String> {
        // Separators can sit next to each other, so "#Food, food" gives [food].
        return input.split(",", " ", "#")
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }
            .distinct()
    }
}
