package ru.dorlemex.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.silentBlock(block: suspend () -> Unit, client: Client) {
    // Cancellation is rethrown so the coroutine still stops when cancelled instead of being
    // treated as a silent failure.
    try { block() } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Фоновое обновление: сбой молча. Если сессия больше не действительна,
        // а профиль остался — возвращаем гостя.
        if (!client.api.signedIn && client.profile != null) client.clearProfile(silent = true)
    }
}
