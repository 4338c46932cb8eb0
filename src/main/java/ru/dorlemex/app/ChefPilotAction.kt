/*
 * Two actions: Start, and Finish, which carries a run id and a list of moves.
 */
package ru.dorlemex.app

sealed interface ChefPilotAction {
    data object Start : ChefPilotAction
    data class Finish(val runId: String, val moves: List<Int>) : ChefPilotAction
}
