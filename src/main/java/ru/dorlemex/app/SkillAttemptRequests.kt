package ru.dorlemex.app

import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Attempt ids for the paid skill games: one per game, owner, point and Moscow day, saved before the start request so
 * a start repeated after a lost answer resumes the same run instead of spending another ticket.
 */
internal class SkillAttemptRequests(
    private val requester: AdventCouponScope,
    private val loadAttemptId: (String) -> String?,
    private val saveAttemptId: (String, String) -> Boolean,
) {
    /** The saved attempt id for [game] today, or a new one once it is saved; null when saving fails. */
    fun prepare(game: String): String? {
        val key = "winter-skill-attempt/${requester.owner}/${requester.pointOfSaleId}/$game/" +
            LocalDate.now(ZoneId.of("Europe/Moscow"))
        loadAttemptId(key)?.takeIf(chefRunIdPattern::matches)?.let { return it }
        val id = UUID.randomUUID().toString()
        return id.takeIf { saveAttemptId(key, id) }
    }
}
