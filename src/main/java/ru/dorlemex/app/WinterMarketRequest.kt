/*
 * Turns a raw JSON market request into a WinterMarketRequest and writes it back out as an outgoing
 * JSON body. parse returns null on any failure instead of throwing. It rejects input longer than
 * 4096 characters, a root that is not an object, and any key set that does not exactly match what
 * the action allows. It then reads only that action's fields, and create's item lists go through
 * side. body writes those fields plus a caller-supplied point of sale id, and game sends claims to
 * "advent" and every other action to "market".
 */
package ru.dorlemex.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

data class WinterMarketRequest(
    val id: String,
    val action: String,
    val offerId: String? = null,
    val give: List<WinterMarketItem>? = null,
    val want: List<WinterMarketItem>? = null,
    val day: String? = null,
) {
    val game: String get() = if (action == "claim") "advent" else "market"

    fun body(point: String): JsonObject = buildJsonObject {
        put("pointOfSaleId", point)
        put("requestId", id)
        put("action", action)
        offerId?.let { put("offerId", it) }
        day?.let { put("day", it) }
        // Looping over the pairs serializes give and want the same way; a null side is left out of
        // the body entirely.
        for ((name, items) in listOf("give" to give, "want" to want)) {
            if (items != null) putJsonArray(name) {
                for (item in items) add(buildJsonObject {
                    put("itemId", item.itemId)
                    put("quantity", item.quantity)
                })
            }
        }
    }

    companion object {
        fun parse(raw: String): WinterMarketRequest? {
            // The length bound is checked before parsing, so oversized input never reaches the
            // codec; an empty string is rejected here too.
            if (raw.length !in 1..4096) return null
            val root = try {
                codec.parseToJsonElement(raw) as? JsonObject
            } catch (e: Throwable) {
                return null
            } ?: return null
            val id = root.string("id")?.takeIf(marketUuid::matches) ?: return null
            val action = root.string("action") ?: return null
            val allowed = when (action) {
                "status" -> emptySet()
                "create" -> setOf("give", "want")
                "accept", "cancel" -> setOf("offerId")
                "claim" -> setOf("day")
                else -> return null
            }
            // The key sets must be equal, so a missing key and an extra key both reject; accept
            // with id, action and offerId passes, but adding day fails.
            if (root.keys != allowed + setOf("id", "action")) return null
            var offerId: String? = null
            var give: List<WinterMarketItem>? = null
            var want: List<WinterMarketItem>? = null
            var day: String? = null
            when (action) {
                "status" -> Unit
                "create" -> {
                    give = side(root["give"] as? JsonArray) ?: return null
                    want = side(root["want"] as? JsonArray) ?: return null
                    // An item id on both sides rejects the request, e.g. give [3] with want [3,
                    // 7].
                    if (give.map { it.itemId }.intersect(want.map { it.itemId }.toSet()).isNotEmpty()) return null
                }
                "accept", "cancel" -> {
                    offerId = root.string("offerId")?.takeIf(marketUuid::matches) ?: return null
                }
                "claim" -> {
                    day = root.string("day")?.takeIf { it.validDay() } ?: return null
                }
            }
            return WinterMarketRequest(id, action, offerId, give, want, day)
        }

        private fun side(arr: JsonArray?): List<WinterMarketItem>? {
            if (arr == null || arr.size !in 1..5) return null
            val items = ArrayList<WinterMarketItem>()
            for (el in arr) {
                val obj = el as? JsonObject ?: return null
                if (obj.keys != setOf("itemId", "quantity")) return null
                // takeIf on !isString rejects quoted numbers such as "5", and intOrNull rejects
                // fractions and values outside Int range.
                val itemId = (obj["itemId"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: return null
                val quantity = (obj["quantity"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: return null
                items += WinterMarketItem(itemId, quantity)
            }
            // validSide checks the finished list as a whole, and side returns null if it fails.
            return items.takeIf { it.validSide() }
        }
    }
}
