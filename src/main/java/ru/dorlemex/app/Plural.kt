package ru.dorlemex.app

import kotlin.math.abs

object Plural {
    /** Русское склонение: один/две/пять (many — и для 0). Последние две цифры 11–14 → many. */
    fun ru(number: Int, one: String, few: String, many: String): String {
        val a = abs(number)
        val lastTwo = a % 100
        val lastOne = a % 10
        return when {
            // Checked before lastOne so 111 gives many while 121 gives one.
            lastTwo in 11..14 -> many
            lastOne == 1 -> one
            lastOne in 2..4 -> few
            else -> many
        }
    }
}
