package ru.dorlemex.app

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Длительность окна допуска, отсчитываемая от начала проверки рынка (мс). */
private const val MARKET_POLL_BASE_MS = 60_000L

/** Периодически проверяет, открыт ли рынок, и управляет 1-мин окном допуска. */
internal class MarketLeasePoller(
    private val client: Client,
    private val expected: AdventCouponScope,
    private val marketLeaseUntil: MutableLongState,
) {
    /**
     * Runs until a scope, foreground, network or tab check fails. Each pass reopens the window
     * counted from when that pass's check started.
     */
    suspend fun run(scope: CoroutineScope) {
        var expiryJob: Job? = null
        while (true) {
            val startedAtMs = SystemClock.elapsedRealtime()
            val marketEnabled = try {
                client.api.winterMarket(expected.pointOfSaleId).enabled
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false // на сетевой сбой считаем рынок закрытым (fail-closed для окна)
            }
            expiryJob?.cancel() // старый таймер сброса окна больше не нужен
            // Returning before the write keeps a result fetched for an old scope or hidden screen
            // out of marketLeaseUntil.
            if (client.currentAdventScope() != expected || !client.isAppForeground || !client.isOnline || client.tab != 0) return
            val nextExpiryElapsedMs = startedAtMs + MARKET_POLL_BASE_MS
            // If the request took 5 000 ms, the TTL is 55 000 ms. A request slower than 60 s
            // leaves it at or below 0, so the window stays closed.
            val leaseTtlMs = nextExpiryElapsedMs - SystemClock.elapsedRealtime()
            marketLeaseUntil.longValue = if (marketEnabled && leaseTtlMs > 0L) nextExpiryElapsedMs else 0L
            if (marketLeaseUntil.longValue > 0L) {
                // Сбрасывает окно, когда оно истекает
                expiryJob = scope.launch {
                    delay(leaseTtlMs)
                    marketLeaseUntil.longValue = 0L
                }
            }
            // Пока окно открыто, перепроверяем чаще и не позже его окончания
            val delayMs = if (marketLeaseUntil.longValue > 0L){
                // With a 55 000 ms TTL, the next check comes after 25 000 ms, which renews the
                // window before it lapses.
                minOf(25_000L, leaseTtlMs)
            }else {
                45_000L
            }
            delay(delayMs)
        }
    }
}
