/*
 * Serializable menu modifier; a missing price decodes as zero through DecimalSerializer, and image
 * and group fields may be null.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class MenuModifierDto(
    val id: String,
    val name: String,
    @Serializable(with = DecimalSerializer::class) val price: BigDecimal = BigDecimal.ZERO,
    val imageUrl: String? = null,
    val groupId: String? = null,
    val groupName: String? = null,
    val groupOrder: Int? = null
) {
    /**
     * Computed from imageUrl on every read; without a backing field it is not serialized.
     */
    val secureImageUrl: String?
        get() = imageUrl.toSecureResourceUrl()
}
