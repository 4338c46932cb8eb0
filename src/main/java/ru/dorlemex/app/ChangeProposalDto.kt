/*
 * Models a serializable cart change proposal: a flat change list split by type on demand, with
 * each change rendering its own title.
 */
package ru.dorlemex.app

import java.math.BigDecimal

import kotlinx.serialization.Serializable

/**
 * Предложение изменить корзину: список правок и суммы до и после.
 */
@Serializable
data class ChangeProposalDto(
    val id: String,
    val message: String? = null,
    val changes: List<Change> = emptyList(),
    @Serializable(with = DecimalSerializer::class)
    val totalBefore: BigDecimal? = null,
    @Serializable(with = DecimalSerializer::class)
    val totalAfter: BigDecimal? = null,
) {
    /**
     * Matching ignores case and refilters on every access; types other than these three land in no
     * list.
     */
    val added: List<Change> get() = changes.filter { it.type.equals("ADDED", true) }
    val removed: List<Change> get() = changes.filter { it.type.equals("REMOVED", true) }
    val quantityChanged: List<Change> get() = changes.filter { it.type.equals("QUANTITY", true) }

    @Serializable
    data class Change(
        val type: String = "",
        val name: String = "",
        val quantityBefore: Int = 0,
        val quantityAfter: Int = 0,
    ) {
        /**
         * ADDED with quantityAfter 3 yields "name ×3", while 1 yields just name; any other type,
         * even empty, gets the before/after text.
         */
        fun getTitle(): String = when (type.uppercase()) {
            "ADDED" -> if (quantityAfter > 1) "$name ×$quantityAfter" else name
            "REMOVED" -> if (quantityBefore > 1) "$name ×$quantityBefore" else name
            else -> "$name: было $quantityBefore, станет $quantityAfter"
        }
    }
}
