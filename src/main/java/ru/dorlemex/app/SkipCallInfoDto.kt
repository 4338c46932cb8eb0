/*
 * Serializable skip-call availability with order counts; missing fields decode as false or zero.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class SkipCallInfoDto(
    val available: Boolean = false,
    val minOrders: Int = 0,
    val completedOrders: Int = 0,
)
