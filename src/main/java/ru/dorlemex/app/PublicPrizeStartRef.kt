/*
 * Forwards game and key to the held Api and returns its board unchanged.
 */
package ru.dorlemex.app

/** Bound reference to [Api.startPublicPrizeGame]. */
internal class PublicPrizeStartRef(private val api: Api) {
  suspend operator fun invoke(game: PublicPrizeGame, key: String): PublicPrizeBoard =
    api.startPublicPrizeGame(game, key)
}
