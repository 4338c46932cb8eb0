package ru.dorlemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun Api.mobileGamesEnvelope(scope: CoroutineScope, token: String): ApiEnvelope {
    // Fails before sending if the scope is cancelled; the given token is not compared with the
    // stored one.
    scope.coroutineContext.ensureActive()
    return sendEnvelope("client/mobile-games", "GET", null, token)
}
