/*
 * Sends one API call and, when a signed-in call gets a 401, renews the stored access and refresh
 * pair under the shared lock, then repeats the call once with the access value prefs hold at that
 * point. A missing refresh value or an unusable refresh reply calls clear(false) and rethrows the
 * first 401.
 */
package ru.dorlemex.app

import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun Api.callEnvelope(
    auth: Boolean,
    path: String,
    method: String,
    body: JsonElement?
): ApiEnvelope {
    // Unsigned calls send no token, so access stays null and a 401 on them is rethrown without a
    // refresh.
    val access = if (auth) prefs.getString("access", null) else null
    try {
        return sendEnvelope(path, method, body, access)
    } catch (error: HttpFailure) {
        // Only this case retries; any other HttpFailure is rethrown unchanged at the end.
        if (error.status == 401 && access != null) {
            lock.withLock {
                // Skip the refresh if another call has already replaced the session
                if (prefs.getString("access", null) == access) {
                    val refreshValue = prefs.getString("refresh", null)
                    // With no refresh value there is nothing to renew with, so the caller sees the
                    // original 401.
                    if (refreshValue.isNullOrBlank()) {
                        clear(false)
                        throw error
                    }
                    val refreshEnvelope = runCatching {
                        sendEnvelope(
                            "client/auth/refresh",
                            "POST",
                            fields("deviceId" to deviceId, "refreshToken" to refreshValue),
                            null
                        )
                    }.onFailure { failure ->
                        if (failure is HttpFailure && failure.status in listOf(401, 403)) {
                            // A 401 or 403 from refresh calls clear(false); every refresh failure,
                            // network errors included, is rethrown as it is, not replaced by the
                            // first 401.
                            clear(false)
                        }
                    }.getOrElse { throw it }
                    // The reply counts only if it reports success and its data is a JSON object.
                    val refreshData = refreshEnvelope.data
                        .takeIf { refreshEnvelope.isSuccess && it is JsonObject }
                        ?.jsonObject
                        ?: run {
                            clear(false)
                            throw error
                        }
                    val nextAccess = refreshData["accessToken"]?.jsonPrimitive?.contentOrNull
                    val nextRefresh = refreshData["refreshToken"]?.jsonPrimitive?.contentOrNull
                    // Both tokens must be present and non-blank, or no pair is stored.
                    if (nextAccess.isNullOrBlank() || nextRefresh.isNullOrBlank()) {
                        clear(false)
                        throw error
                    }
                    // The pair is stored before the lock is released, so a call waiting on the
                    // lock finds access changed and skips its own refresh.
                    prefs.edit().putString("access", nextAccess).putString("refresh", nextRefresh).apply()
                }
            }
            // Reads prefs again instead of using nextAccess, because another call may have
            // refreshed while this one waited.
            val nextSession = prefs.getString("access", null) ?: throw error
            // A failure of this retry propagates without a second refresh.
            return sendEnvelope(path, method, body, nextSession)
        }
        throw error
    }
}
