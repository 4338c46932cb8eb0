/*
 * Carries one backend reply; isSuccess accepts SUCCESS or INFORMATION in any letter case.
 */
package ru.dorlemex.app

import kotlinx.serialization.json.JsonElement

/** Ответ backend: result / description / data. */
data class ApiEnvelope(
    val result: String,
    val description: String?,
    val data: JsonElement,
) {
    val isSuccess: Boolean
        get() = result.equals("SUCCESS", true) || result.equals("INFORMATION", true)
}
