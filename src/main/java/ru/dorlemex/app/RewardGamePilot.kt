/*
 * Builds request paths of the form client/mobile-games/<key>/<action> for the four games, looks a
 * game up by its key, and checks whether a path is exactly a start or finish path.
 */
package ru.dorlemex.app

enum class RewardGamePilot(val key: String) {
    DELIVERY("delivery"),
    EXPEDITION("expedition"),
    MATCH3("match3"),
    OVEN("oven");

    fun path(action: String): String = "client/mobile-games/$key/$action"

    companion object {
        val ovenSymbols: List<String> = listOf("mors", "leaf", "cheese", "pizza")

        fun fromKey(key: String): RewardGamePilot? = entries.firstOrNull { it.key == key }

        /** True for the start or finish path of any game. */
        fun protects(path: String): Boolean = entries.any {
            path == it.path("start") || path == it.path("finish")
        }
    }
}
