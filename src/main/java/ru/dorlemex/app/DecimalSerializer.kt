/*
 * Converts BigDecimal money amounts to and from plain strings, accepting JSON strings or numbers
 * and a comma as decimal separator.
 */
package ru.dorlemex.app

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object DecimalSerializer : KSerializer<BigDecimal> {
    /**
     * A STRING kind, so amounts are encoded as text, not numbers.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Money", PrimitiveKind.STRING)
    /**
     * toPlainString avoids exponent notation: 1E+3 is written as 1000.
     */
    override fun serialize(encoder: Encoder, value: BigDecimal) { encoder.encodeString(value.toPlainString()) }
    override fun deserialize(decoder: Decoder): BigDecimal {
        // Если это JSON — вытащим строку/число и нормализуем
        if (decoder is JsonDecoder) {
            // Objects or arrays make jsonPrimitive throw, which becomes null; JSON null also gives
            // null.
            val raw = runCatching { decoder.decodeJsonElement().jsonPrimitive.contentOrNull }.getOrNull()
            // Null, blank or unparsable input becomes zero; " 12,50 " parses as 12.50.
            return raw?.trim()?.replace(',', '.')?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        }
        // Для не-JSON декодеров читаем строку и нормализуем так же
        val s = runCatching { decoder.decodeString() }.getOrNull()
        return s?.trim()?.replace(',', '.')?.toBigDecimalOrNull() ?: BigDecimal.ZERO
    }
}
