/*
 * Holds a serialized start date, total and day, with a format and range check.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class MobileAdventDto(
    val startsOn: String,
    val total: Int,
    val day: Int,
) {
    val isValid: Boolean
        get() = startsOn.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) && total in 1..31 && day in 1..total
}
