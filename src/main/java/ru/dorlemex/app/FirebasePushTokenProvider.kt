package ru.dorlemex.app

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

// Провайдер push-токена на основе FirebaseMessaging.
object FirebasePushTokenProvider : PushTokenProvider {
    override fun fetchToken(context: Context, onToken: (String) -> Unit) {
        // Если FirebaseApp не проинициализирован, FirebaseMessaging.getInstance() бросил бы
        // исключение — молча пропускаем получение токена.
        if (FirebaseApp.getApps(context).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            val fcm = token?.takeIf { it.isNotBlank() } ?: return@addOnSuccessListener
            onToken(fcm)
        }
    }
}
