/*
 * Holds five optional string settings decoded with kotlinx.serialization; every field defaults to
 * null, so a missing key decodes to null.
 */
package ru.dorlemex.app

import kotlinx.serialization.Serializable

@Serializable
data class AppRemoteConfigDto(
    val minAndroidVersion: String? = null,
    val latestAndroidVersion: String? = null,
    val privacyPolicyUrl: String? = null,
    val termsUrl: String? = null,
    val supportUrl: String? = null,
)
