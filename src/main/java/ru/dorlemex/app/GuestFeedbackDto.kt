package ru.dorlemex.app

import kotlinx.serialization.Serializable

/** Отзыв гостя. */
@Serializable
data class GuestFeedbackDto(
    /** Оценка в звёздах. */
    val stars: Int,
    /** Необязательные темы отзыва. */
    val aspects: List<String> = emptyList(),
    val comment: String = "",
)
