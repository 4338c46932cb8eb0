/*
 * Moves BigDecimal through JSON as its exact decimal text, never through Double, so precision and
 * scale survive. Both methods cast to the JSON encoder or decoder, so any other format fails with
 * ClassCastException.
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
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

object WireDecimalSerializer : KSerializer<BigDecimal> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("WireDecimal", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: BigDecimal) {
        (encoder as JsonEncoder).encodeJsonElement(JsonPrimitive(value))
    }

    /**
     * This reads the primitive's content, so both a number and a quoted string such as "0.10" are
     * accepted, and scale 2 is kept. Non-numeric content makes BigDecimal throw
     * NumberFormatException.
     */
    override fun deserialize(decoder: Decoder): BigDecimal =
        BigDecimal((decoder as JsonDecoder).decodeJsonElement().jsonPrimitive.content)
}
