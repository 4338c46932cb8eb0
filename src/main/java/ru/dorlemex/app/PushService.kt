/*
 * Handles Firebase push events: a new token is stored locally and registered with the server, and
 * incoming data messages become order or plain notifications. Both paths read the same promoPush
 * flag from the Api cache, which defaults to true.
 */
package ru.dorlemex.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val api = Api(this)
        // The token is saved before the request, so it is kept even when registration fails.
        api.prefs.edit().putString("push", token).apply()
        // runBlocking holds the calling thread until the request ends, and runCatching drops any
        // exception the request throws.
        runCatching {
            runBlocking {
                api.call(
                    "client/devices/register",
                    "POST",
                    api.device(
                        "pushToken" to token,
                        "pushPromoEnabled" to api.cache.getBoolean("promoPush", true)
                    ),
                    api.signedIn
                )
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val orderId = data["orderId"]
        val type = data["type"]
        val status = OrderStatus.fromRaw(data["status"])
        // Only messages that have an order id and a recognised status, and are not FEEDBACK, take
        // the order notification path.
        if (orderId != null && status != OrderStatus.UNKNOWN && type != "FEEDBACK") {
            val operatorActionRequired = when (type) {
                "CALL_US" -> "CALL_US"; "CHANGE_PROPOSAL" -> "APPROVE_CHANGE"; else -> data["attention"]
            }
            val operatorAttention = operatorActionRequired == "CALL_US" || operatorActionRequired == "APPROVE_CHANGE"
            val activity = OrderActivity.from(status, data["orderType"], operatorActionRequired, data["pendingConfirmation"] == "true")
            OrderNotifications.publish(this, orderId, activity, status, data["orderType"], type, operatorAttention)
        } else if (orderId != null || Api(this).cache.getBoolean("promoPush", true)) {
            OrderNotifications.message(
                this,
                listOfNotNull(type, orderId ?: message.messageId).joinToString("-"),
                orderId,
                data["title"] ?: "Пример Кафе",
                data["body"] ?: "Есть обновление",
                if (orderId == null) data["targetId"] else null,
                type
            )
        }
    }
}
