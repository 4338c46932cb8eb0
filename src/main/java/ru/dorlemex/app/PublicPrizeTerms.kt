/*
 * Checks prize terms from a JSON object and writes them back for the web. fromWire accepts only a
 * coupon or a collectible, and the object must have exactly the keys of that kind. Every number
 * must pass strictInt's range check, or the result is null. webJson writes kind plus whichever
 * fields are non-null.
 */
package ru.dorlemex.app

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Безопасное отображение купонного или коллекционного подарка без служебных полей. */
data class PublicPrizeTerms(
    val kind: String,
    val amountRub: Int? = null,
    val minimumOtherItemsRub: Int? = null,
    val itemId: Int? = null,
) {
    fun webJson(): JsonObject = buildJsonObject {
        put("kind", kind)
        amountRub?.let { put("amountRub", it) }
        minimumOtherItemsRub?.let { put("minimumOtherItemsRub", it) }
        itemId?.let { put("itemId", it) }
    }

    companion object {
        fun fromWire(raw: JsonElement?): PublicPrizeTerms? {
            val obj = raw as? JsonObject ?: return null
            return when (obj["kind"]) {
                JsonPrimitive("COUPON") -> {
                    if (obj.keys != setOf("kind", "amountRub", "minimumOtherItemsRub")) return null
                    val amount = obj["amountRub"].strictInt(1..150) ?: return null
                    val minimum = obj["minimumOtherItemsRub"].strictInt(600..10_000) ?: return null
                    // The minimum must be at least ten times the amount: amount 100 needs 1000 or
                    // more, so 100 with 999 returns null.
                    if (minimum < amount * 10) return null
                    PublicPrizeTerms("COUPON", amountRub = amount, minimumOtherItemsRub = minimum)
                }
                JsonPrimitive("COLLECTIBLE") -> {
                    if (obj.keys != setOf("kind", "itemId")) return null
                    PublicPrizeTerms(
                        kind = "COLLECTIBLE",
                        itemId = obj["itemId"].strictInt(0..35)?.takeIf { it != 7 } ?: return null,
                    )
                }
                else -> null
            }
        }
    }
}
