/*
 * Polls the games lease in an endless loop, turns each answer into the visible winter games and
 * their permission flags, and writes them into Compose states. Each round clamps the lease window,
 * filters the game list and derives the flags from it and the account, then schedules a job that
 * wipes every state when the window ends. The next poll cancels that job before publishing fresh
 * values, and the loop only ends when the calling coroutine is cancelled.
 */
package ru.dorlemex.app

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun refreshCatalogAdvent(
    scope: CoroutineScope,
    client: Client,
    accountId: String?,
    currentPoint: String,
    shelfScope: AdventCouponScope?,
    adventState: MutableState<MobileAdventDto?>,
    winterGamesState: MutableState<List<String>>,
    gamesLeaseUntilState: MutableLongState,
    earnedTicketsState: MutableState<Long?>,
    couponPilotAllowedState: MutableState<Boolean>,
    paidSkillAllowedState: MutableState<Boolean>,
    publicMatch3AllowedState: MutableState<Boolean>,
    publicPrizeOffersState: MutableState<Map<PublicPrizeGame, PublicPrizeTerms>>,
    paidOvenAllowedState: MutableState<Boolean>,
) {
    // Holds the previous round's reset job so that a new lease can cancel it before it wipes the
    // new values.
    var expiry: Job? = null
    while (true) {
        // Taken before the request so network time counts against the lease; with validForSeconds
        // 30 and a 2 s call, remaining is about 28 000 ms.
        val startLease = SystemClock.elapsedRealtime()
        val lease = try {
            client.api.mobileGames()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the loop can stop; any other failure becomes a null
            // lease, which yields no games.
            throw e
        } catch (e: Exception) {
            null
        }
        expiry?.cancel()
        // A validForSeconds of 90 becomes 60 000 ms, while a missing or negative value becomes 0,
        // which leaves every state empty.
        val validMs = (lease?.validForSeconds ?: 0).coerceIn(0, 60) * 1000L
        val leaseUntil = startLease + validMs
        val remaining = leaseUntil - SystemClock.elapsedRealtime()
        var adv: MobileAdventDto? = null
        var games: List<String> = emptyList()
        if (remaining > 0L) {
            adv = lease?.advent?.takeIf { it.isValid }
            val raw = lease?.games ?: emptyList()
            games = raw
                .filter { game -> game in WINTER_GAME_IDS && (game != "advent" || adv != null) }
                .distinct()
        }
        adventState.value = adv
        winterGamesState.value = games
        gamesLeaseUntilState.longValue = if (games.isEmpty()) 0L else leaseUntil
        earnedTicketsState.value =
            lease?.earnedTickets?.takeIf { accountId != null && games.isNotEmpty() && it >= 0L }
        couponPilotAllowedState.value =
            games.isNotEmpty() && accountId != null && lease?.couponPilotAllowed == true
        paidSkillAllowedState.value =
            couponPilotAllowedState.value &&
                lease?.paidSkillAllowed == true
        publicMatch3AllowedState.value =
            accountId != null && games.contains("match3") &&
                lease?.publicMatch3AllowedAt(currentPoint) == true
        val publicPrizeOffers =
            if (shelfScope != null && client.currentAdventScope() == shelfScope) {
                lease?.publicPrizeOffers(shelfScope.pointOfSaleId, games) ?: emptyMap()
            } else {
                emptyMap()
            }
        publicPrizeOffersState.value = publicPrizeOffers
        paidOvenAllowedState.value =
            couponPilotAllowedState.value &&
                "oven" in games && lease?.paidOvenAllowed == true
        if (games.isNotEmpty()) {
            // Reset all game state once the lease runs out.
            expiry = scope.launch {
                delay(remaining.coerceAtLeast(0L))
                adventState.value = null
                earnedTicketsState.value = null
                winterGamesState.value = emptyList()
                gamesLeaseUntilState.longValue = 0L
                couponPilotAllowedState.value = false
                paidOvenAllowedState.value = false
                paidSkillAllowedState.value = false
                publicMatch3AllowedState.value = false
                publicPrizeOffersState.value = emptyMap()
            }
        }
        // Repolls after 45 s when there are no games, otherwise after 25 s or at lease end,
        // whichever comes first.
        delay(if (games.isEmpty()) 45_000L else minOf(25_000L, remaining.coerceAtLeast(0L)))
    }
}
