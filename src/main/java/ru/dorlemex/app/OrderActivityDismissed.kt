package ru.dorlemex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Delete intent of an order's ongoing notification: once swiped away, it is not posted again while the order runs. */
class OrderActivityDismissed : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra("orderId")?.let { OrderNotifications.remember(context, it, "DISMISSED") }
    }
}
