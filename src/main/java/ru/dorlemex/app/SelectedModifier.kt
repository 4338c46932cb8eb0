/*
 * A serializable chosen modifier whose total is price times quantity, so 2.50 × 3 gives 7.50.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class SelectedModifier(
    val id:String,
    val name:String,
    @Serializable(DecimalSerializer::class) val price:BigDecimal,
    val quantity:Int
) { val total	:BigDecimal get() = price.multiply(BigDecimal(quantity)) }
