package ru.dorlemex.app

import java.util.concurrent.CancellationException

/**
 * Общий обвязчик действий: глотает [Exception] и кладёт читаемое сообщение в [Client.error].
 * Если сессия потеряна, а профиль ещё есть, профиль сбрасывается.
 */
internal suspend inline fun Client.runAction(crossinline block: suspend () -> Unit) {
    try { block() }
    catch (c: CancellationException) { throw c }   // отмену не показываем ошибкой
    catch (e: Exception) {
        // Runs before the message is set, and only when the API reports no session while a profile
        // is still held.
        if (!api.signedIn && profile != null) clearProfile(true)
        // Fallback order: the readable reason, then the raw message, then the fixed text, so error
        // is never left null here.
        error = OrderFailure.readableReason(e.localizedMessage) ?: e.localizedMessage ?: "Не удалось связаться с сервером"
    }
}
