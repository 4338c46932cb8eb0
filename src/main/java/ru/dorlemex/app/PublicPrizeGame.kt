/*
 * Maps prize games to string keys and endpoint paths; protects matches exact start or finish
 * paths, e.g. client/mobile-games/public-rewards/oven/finish.
 */
package ru.dorlemex.app

enum class PublicPrizeGame(val key: String) {
    CHEF("chef"), DELIVERY("delivery"), EXPEDITION("expedition"), OVEN("oven");
    fun path(action: String) = "client/mobile-games/public-rewards/$key/$action"

    companion object {
        fun fromKey(key: String) = entries.firstOrNull { it.key == key }

        fun protects(path: String) = entries.any { path == it.path("start") || path == it.path("finish") }
    }
}
