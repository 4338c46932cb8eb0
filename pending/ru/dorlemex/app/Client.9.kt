package ru.dorlemex.app

import android.app.Application
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull

// This excerpt is one part of the Client view model. It covers how orders are saved to the
// preferences cache and how a new order is placed with the server. It uses these members,
// declared elsewhere in the class:
//   private fun setCart(list: List<CartLine>)
//   var orders: List<ClientOrderDto>
//   fun setAcceptedOrder(dto: ClientOrderDto)
class Client : AndroidViewModel {
    private val app: Application
    private val api: Api
    private val cache: SharedPreferences

    constructor(app: Application) : super(app) {
        this.app = app
        api = Api(app)
        cache = app.getSharedPreferences("ppizza", MODE_PRIVATE)
    }

    private fun persistOrders() {
        cache.edit().putString("orders", codec.encodeToString(ListSerializer(ClientOrderDto.serializer()), orders)).apply()
    }

    suspend fun place(body: CreateClientOrderBodyDto): ClientOrderDto {
        // The key is blanked before hashing, so attempts with the same order content produce the
        // same stored body.
        val clean = body.copy(idempotencyKey = "")
        val payloadHash = codec.encodeToString(CreateClientOrderBodyDto.serializer(), clean)
        // A retry of the same order body reuses the stored idempotency key.
        val cachedKey = cache.getString("pendingKey", null)
        val sameBody = cachedKey != null && cache.getString("pendingBody", null) == payloadHash
        val key = if (sameBody) cachedKey!! else UUID.randomUUID().toString()
        // Saved with a blocking commit before the request, so a retry after a lost reply sends the
        // same key. If saving fails, no order is sent.
        check(cache.edit().putString("pendingKey", key).putString("pendingBody", payloadHash).commit()) { "Не удалось сохранить заказ" }
        val payload = codec.encodeToJsonElement(CreateClientOrderBodyDto.serializer(), body.copy(idempotencyKey = key))
        val account = api.signedIn
        val response = api.callEnvelope("client/orders", "POST", payload, account)
        // A reply mentioning IDEMPOTENCY_CONFLICT counts as accepted, but only when it carries
        // order data.
        val idempotent = response.description?.contains("IDEMPOTENCY_CONFLICT", ignoreCase = true) == true
        if (!(response.isSuccess || idempotent) || response.data == JsonNull) throw IllegalStateException(OrderFailure.readableReason(response.description) ?: OrderFailure.promoReason(response.description) ?: "Не удалось оформить заказ. Проверьте данные и попробуйте ещё раз.")
        val dto = codec.decodeFromJsonElement(ClientOrderDto.serializer(), response.data)
        // The newest order goes first, and an earlier copy with the same id is dropped.
        orders = listOf(dto) + orders.filterNot { it.id == dto.id }
        // Pending key and body are cleared only after a decoded success, so any failure above
        // keeps them for the next attempt.
        cache.edit().putString("guestName", body.customerName).putString("guestPhone", PhoneFormat.extractTenDigits(body.customerPhone)).putString("orders", codec.encodeToString(ListSerializer(ClientOrderDto.serializer()), orders)).remove("cart").remove("promo").remove("pendingKey").remove("pendingBody").commit()
        setCart(emptyList())
        setAcceptedOrder(dto)
        OrderNotifications.update(app, dto)
        return dto
    }
}
