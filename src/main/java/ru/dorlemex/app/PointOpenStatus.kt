/*
 * Reports whether a point is open now, with optional labels and next opening time.
 */
package ru.dorlemex.app

import java.time.LocalDateTime

data class PointOpenStatus(
    val isOpen: Boolean,
    val nextOpenLabel: String? = null,
    val nextOpenAt: LocalDateTime? = null,  // когда реально откроется
    val closingTimeLabel: String? = null,
)
