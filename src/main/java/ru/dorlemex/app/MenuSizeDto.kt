/*
 * Holds a serializable menu size; when decoding, only id must be present, and price goes through
 * DecimalSerializer.
 */
package ru.dorlemex.app

import java.math.BigDecimal

import kotlinx.serialization.Serializable

@Serializable
data class MenuSizeDto(
    val id: String,
    val name: String = "",
    @Serializable(DecimalSerializer::class) val price: BigDecimal = BigDecimal.ZERO,
    val active: Boolean = true,
    val displayOrder: Int = 0,
)
