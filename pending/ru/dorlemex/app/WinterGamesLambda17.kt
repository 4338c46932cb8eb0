/*
 * Packs six captured values into a no-argument function that forwards them, in stored order, to
 * winterGamesDialogLambda65.
 */
package ru.dorlemex.app

internal class WinterGamesLambda17(private val gamePage: Pair<*, *>, private val couponScope: AdventCouponScope, private val firstState: androidx.compose.runtime.State<*>, private val secondState: androidx.compose.runtime.State<*>, private val client: Client, private val thirdState: androidx.compose.runtime.State<*>) : () -> Any? {
  /**
   * The State objects are passed themselves, not their values, so nothing is read when this object
   * is built.
   */
  override fun invoke(): Any? = winterGamesDialogLambda65(gamePage, couponScope, firstState, secondState, client, thirdState)
}
