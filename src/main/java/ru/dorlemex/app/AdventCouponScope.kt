/*
 * Equality of this scope needs the owner, the point of sale and the session revision to all match.
 */
package ru.dorlemex.app

data class AdventCouponScope(
    val owner: String,
    val pointOfSaleId: String,
    val sessionRevision: Int,
)
