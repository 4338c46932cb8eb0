/*
 * Compares dotted version strings number by number and returns a negative, zero or positive
 * result, as compareTo does.
 */
package ru.dorlemex.app

object SemVer {
    fun compare(current: String, target: String): Int {
        // A leading v is ignored and only the leading digits of each part count. A part with no
        // digits counts as 0, and missing parts also count as 0, so 1.2 equals 1.2.0.
        fun parts(value: String) = value.trim().removePrefix("v").split('.')
            .map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val left = parts(current)
        val right = parts(target)
        for (index in 0 until maxOf(left.size, right.size)) {
            val difference = left.getOrElse(index) { 0 }.compareTo(right.getOrElse(index) { 0 })
            if (difference != 0) return difference
        }
        return 0
    }
}
