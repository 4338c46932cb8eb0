/*
 * Decides which public prize games a point of sale can offer, and turns in-app navigation links
 * into start or finish actions. publicPrizeOffersAt keeps a game only when it is active, its
 * point-of-sale list is well formed and names the given point, and PublicPrizeTerms.fromWire
 * accepts its terms. publicPrizeAction accepts only main-frame GET links for a game that
 * winterGameIsOpen allows. For finish links, decodePublicProof checks that the proof is canonical
 * base64url, then checks the JSON shape required for that game.
 */
package ru.dorlemex.app

import java.nio.ByteBuffer
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Matches a UUID written as 8-4-4-4-12 hex digits in either case.
 */
private val publicUuid = "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"

internal val publicUuidPattern = Regex(publicUuid)

/**
 * Requires uppercase hex, so a lowercase coupon code does not match.
 */
internal val publicCouponCode = Regex("PGQ-[0-9A-F]{32}")

private val publicKeys = "(chef|delivery|expedition|oven)"

private val publicStart = Regex("winter-games-action://public/start/$publicKeys")

/**
 * The groups are 1 for the game key, 2 for the whole run id, 3 for the repeated group inside the
 * UUID, and 4 for the proof, so the proof is read with last(). The 1366-character limit is the
 * unpadded base64url length of 1024 bytes, the largest proof that is decoded.
 */
private val publicFinish = Regex("winter-games-action://public/finish/$publicKeys/($publicUuid)/([A-Za-z0-9_-]{1,1366})")

/**
 * Accepts only unquoted JSON numbers that fit an Int and fall in range, so "3" as a string, 3.5 or
 * 9 with range 0..7 all give null.
 */
internal fun JsonElement?.strictInt(
    range: IntRange,
): Int? = (this as? JsonPrimitive)
    ?.takeIf { !it.isString }
    ?.intOrNull
    ?.takeIf { it in range }

/**
 * Reads which active games the server offers a prize for at the given point of sale.
 * A game is offered only when its `pointOfSaleIds` list is well formed and contains [pointId].
 */
fun publicPrizeOffersAt(
    raw: JsonElement?,
    pointId: String?,
    activeGames: List<String>,
): Map<PublicPrizeGame, PublicPrizeTerms> {
    if (pointId == null || !publicUuidPattern.matches(pointId)) return emptyMap()
    val prize = raw as? JsonObject ?: return emptyMap()
    val games = mutableMapOf<PublicPrizeGame, PublicPrizeTerms>()
    for (game in PublicPrizeGame.entries) {
        if (game.key !in activeGames) continue
        val offer = prize[game.key] as? JsonObject ?: continue
        val ids =
            (offer["pointOfSaleIds"] as? JsonArray)
                ?.takeIf { it.size in 1..100 && it.all { id -> (id as? JsonPrimitive)?.isString == true && publicUuidPattern.matches((id as JsonPrimitive).content) } }
                ?: continue
        // The compare ignores case, so an uppercase point id still matches a lowercase list entry.
        if (ids.none { (it as JsonPrimitive).content.equals(pointId, ignoreCase = true) }) continue
        PublicPrizeTerms.fromWire(offer["terms"])?.let { games[game] = it }
    }
    return games
}

/** Recognizes the start and finish links of a public prize game in a main-frame GET navigation. */
fun publicPrizeAction(
    url: String,
    currentUrl: String?,
    isMainFrame: Boolean,
    method: String,
): PublicPrizeAction? {
    // The URL length is capped before any regex is run on it.
    if (!isMainFrame || method != "GET" || url.length > 1530) return null
    // A matched start link returns here even when the result is null, so it is never tried as a
    // finish link.
    publicStart.matchEntire(url)?.let {
        return PublicPrizeGame.fromKey(it.groupValues[1])
            ?.takeIf { game ->
                winterGameIsOpen(currentUrl, setOf(game.key))
            }
            ?.let(PublicPrizeAction::Start)
    }
    val match = publicFinish.matchEntire(url) ?: return null
    val game = PublicPrizeGame.fromKey(match.groupValues[1]) ?: return null
    if (!winterGameIsOpen(currentUrl, setOf(game.key))) return null
    return PublicPrizeAction.Finish(
        game = game,
        runId = match.groupValues[2],
        proof = decodePublicProof(match.groupValues.last(), game) ?: return null,
    )
}

private fun decodePublicProof(
    raw: String,
    game: PublicPrizeGame,
): JsonObject? =
    runCatching {
        // runCatching turns bad base64, malformed UTF-8 and invalid JSON into null, since the
        // strict UTF-8 decoder throws on bad bytes.
        val bytes = Base64.getUrlDecoder().decode(raw)
        if (bytes.size !in 1..1024) return null
        // Re-encoding must give back the exact input, so padded or other non-canonical forms are
        // rejected.
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) != raw) return null
        (codec.parseToJsonElement(Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()) as? JsonObject)
    }.getOrNull()?.let { proof ->
        val moves = proof["moves"] as? JsonArray
        // Each game requires exactly one key, and any extra key rejects the proof.
        when (game) {
            PublicPrizeGame.CHEF,
            PublicPrizeGame.OVEN,
            ->
                proof.takeIf {
                    // The proof needs 1 to 7 moves, each an integer from 0 to 7.
                    it.keys == setOf("moves") &&
                        moves != null &&
                        moves.size in 1..7 &&
                        moves.all { step -> step.strictInt(0..7) != null }
                }

            PublicPrizeGame.DELIVERY -> {
                val path = proof["path"] as? JsonArray
                // The path needs 2 to 20 cells, each from 0 to 24.
                proof.takeIf {
                    it.keys == setOf("path") &&
                        path != null &&
                        path.size in 2..20 &&
                        // A path must begin at cell 20.
                        path.first().strictInt(20..20) != null &&
                        path.all { step -> step.strictInt(0..24) != null }
                }
            }

            PublicPrizeGame.EXPEDITION -> {
                val choices = proof["choices"] as? JsonArray
                proof.takeIf {
                    // The proof needs exactly three choices, each the string "left" or "right".
                    it.keys == setOf("choices") &&
                        choices != null &&
                        choices.size == 3 &&
                        choices.all { step ->
                            step == JsonPrimitive("left") || step == JsonPrimitive("right")
                        }
                }
            }
        }
    }
