/*
 * Describes a finished reward-game run and checks it. webStatus turns the code, win flag and
 * reward into a status string. isValid rejects mismatched combinations of game, code, reels and
 * reward, then checks a won reward's promo code format and verification for the scope at the
 * current time.
 */
package ru.dorlemex.app

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RewardGamePilotFinish(
    val won: Boolean,
    val reward: AdventRewardClaimDto? = null,
    val reels: List<String>? = null,
    val code: String? = null
) {
    val webStatus
        get() = when {
            code == "MATCH3_SAVED" -> "move-saved"
            code == "MATCH3_LOST" -> "move-lost"
            code == "MATCH3_SYNC" -> "move-sync"
            // Order matters: a lost run reports no-prize even with DAILY_LIMIT, and a won run with
            // no reward and no DAILY_LIMIT reports already-used.
            !won -> "no-prize"
            code == "DAILY_LIMIT" -> "daily-limit"
            reward == null -> "already-used"
            else -> "awarded"
        }

    fun isValid(
        game: RewardGamePilot,
        scope: AdventCouponScope,
        publicMatch3: Boolean = false
    ): Boolean {
        if (publicMatch3 && game != RewardGamePilot.MATCH3) return false
        // Match-3 progress codes are valid only as a non-winning match-3 result with no reward and
        // no reels.
        if (code in setOf("MATCH3_SAVED", "MATCH3_LOST", "MATCH3_SYNC")) {
            return game == RewardGamePilot.MATCH3 && !won && reward == null && reels == null
        }
        // The only other accepted code is a won public match-3 daily limit without a reward.
        if (code != null && (code != "DAILY_LIMIT" || !publicMatch3 || !won || reward != null)) {
            return false
        }

        // Oven runs carry three known symbols; all equal means a win.
        val validReels = if (game == RewardGamePilot.OVEN) {
            reels != null &&
                reels.size == 3 &&
                reels.all { it in RewardGamePilot.ovenSymbols } &&
                (reels.toSet().size == 1) == won
        } else {
            reels == null
        }
        if (!validReels) return false

        // A won run may lack a reward; a present one needs M3Q or GAMEQ followed by 32 hex digits
        // and a non-null verifiedFor result.
        return if (!won) reward == null else reward == null || (
            reward.promoCode.matches(
                Regex(
                    "${
                        if (publicMatch3) {
                            "M3Q"
                        } else {
                            "GAMEQ"
                        }
                    }-[0-9A-F]{32}"
                )
            ) &&
                reward.verifiedFor(scope, reward.day, Instant.now()) != null
            )
    }
}
