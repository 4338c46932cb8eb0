/*
 * Serializable session payload in which both tokens and the customer are required, while the
 * device secret and bonus PIN default to null when absent.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class AuthSessionPayloadDto(
    val accessToken: String,
    val refreshToken: String,
    val deviceSecret: String? = null,
    val bonusPin: String? = null,
    val customer: CustomerProfileDto,
)
