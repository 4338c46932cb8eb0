package ru.dorlemex.app

import kotlinx.serialization.Serializable

/** `{ "suggestions": [...] }`. */
@Serializable
data class UpsellPayloadDto(
    val suggestions: List<UpsellSuggestionDto> = emptyList(),
)
