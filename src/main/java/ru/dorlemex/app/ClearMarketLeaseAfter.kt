/*
 * Suspends for the remaining lease milliseconds, then zeroes the market lease deadline to mark it
 * expired.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

suspend fun clearMarketLeaseAfter(remaining: Long, marketLeaseUntilState: MutableLongState) {
    delay(remaining)
    marketLeaseUntilState.longValue = 0L
}
