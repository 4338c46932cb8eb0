/*
 * Posts order-status and promotional notifications, and uses both a shared-preferences history and
 * the notification already on screen to suppress repeats. update turns a ClientOrderDto into a
 * publish call, which decides whether to post, builds the notification through builder, and
 * records final states with remember. message posts any tagged notification through the same
 * builder. Every notification shares one numeric id, so the tag alone tells them apart, and cancel
 * removes a notification by that tag.
 */
package ru.dorlemex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object OrderNotifications {
    private const val ORDER = "order_status"
    private const val PROMO = "promotions"
    private const val ID = 1
    private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    private fun history(context: Context) = context.getSharedPreferences("order_notification_state", Context.MODE_PRIVATE)

    // Stores "<timestamp>:<state>" per order and drops entries older than a week.
    fun remember(context: Context, id: String, state: String) {
        val preferences = history(context)
        val now = System.currentTimeMillis()
        val editor = preferences.edit()
        // Values that are not strings or have no numeric prefix parse as time 0, so they are
        // always purged. 604_800_000 ms is seven days: for example, "1000:DELIVERED" checked at
        // now = 700_000_000 differs by 699_999_000, so it is removed.
        preferences.all.forEach { (key, value) ->
            val time = ((value as? String)?.substringBefore(':')?.toLongOrNull() ?: 0L)
            if (now - time > 604_800_000L) editor.remove(key)
        }
        editor.putString(id, "$now:$state").apply()
    }
    fun cancel(context: Context, id: String) = context.getSystemService(NotificationManager::class.java).cancel(id, ID)

    fun update(context: Context, order: ClientOrderDto) {
        // UNKNOWN statuses never produce a notification.
        if (order.status == OrderStatus.UNKNOWN) return
        // Only CALL_US and APPROVE_CHANGE count as urgent, and APPROVE_CHANGE is renamed
        // CHANGE_PROPOSAL.
        publish(context, order.id, OrderActivity.from(order), order.status,
            order.orderType,
            when (order.attention) { "CALL_US" -> "CALL_US"; "APPROVE_CHANGE" -> "CHANGE_PROPOSAL"; else -> "ORDER_STATUS" },
            order.attention == "CALL_US" || order.attention == "APPROVE_CHANGE")
    }

    internal fun publish(context: Context, id: String, activity: OrderActivity, status: OrderStatus, type: String?,
                eventType: String? = null, isUrgentAttention: Boolean = false) {
        // Takes the state after the colon, or null when the order has no record.
        val seen = history(context).getString(id, null)?.substringAfter(':')
        // Skip ongoing orders already shown before and final states already announced, unless urgent.
        if (!isUrgentAttention && activity.ongoing && seen != null || !isUrgentAttention && status.isFinal && seen == status.name) return
        val typeLabel = when (type) { "DELIVERY" -> "Доставка"; "PICKUP" -> "Самовывоз"; else -> "Папа Пицца" }
        // For example, DELIVERY at stage 2 gives "Доставка · Этап 2 из 4", while stage 0 shows
        // only the label.
        val text = typeLabel + if (activity.stage > 0) " · Этап ${activity.stage} из 4" else ""
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return
        // Identical title and text on the visible notification mean nothing is reposted unless the
        // event is urgent.
        val current = manager.activeNotifications.firstOrNull { it.tag == id && it.id == ID }?.notification
        if (!isUrgentAttention && current?.extras?.getCharSequence(Notification.EXTRA_TITLE) == activity.headline &&
            current?.extras?.getCharSequence(Notification.EXTRA_TEXT) == text) return
        val builder = builder(context, id, id, activity.headline, text, null, eventType).apply {
            if (activity.ongoing) {
                val dismiss = Intent(context, OrderActivityDismissed::class.java).putExtra("orderId", id)
                // Swiping the notification away broadcasts the order id to OrderActivityDismissed.
                // Non-urgent updates stay silent after the first alert.
                setOngoing(true).setOnlyAlertOnce(!isUrgentAttention).setDeleteIntent(PendingIntent.getBroadcast(context, id.hashCode(), dismiss, FLAGS))
                // From API 36, the notification requests promotion, shows the chip text, and draws
                // one equal segment per stage.
                if (Build.VERSION.SDK_INT >= 36) {
                    extras.putBoolean(Notification.EXTRA_REQUEST_PROMOTED_ONGOING, true)
                    setShortCriticalText(activity.chip)
                        .setStyle(Notification.ProgressStyle().setProgressSegments(List(OrderActivity.STAGES) { Notification.ProgressStyle.Segment(1) }).setProgress(activity.stage))
                } else setProgress(OrderActivity.STAGES, activity.stage, false)
            } else setAutoCancel(true).also { if (activity.stage == OrderActivity.STAGES) it.setProgress(OrderActivity.STAGES, activity.stage, false) }
        }
        // On API 36, retry with a colorized notification so it can be promoted.
        val notification = builder.build().let {
            // Only API level 36 gets the colorized retry, and the uncolored build is kept if the
            // retry still fails.
            if (!activity.ongoing || Build.VERSION.SDK_INT != 36 || it.hasPromotableCharacteristics()) it
            else builder.setColorized(true).setColor(0xFF2B4CCF.toInt()).build().takeIf(Notification::hasPromotableCharacteristics) ?: it
        }
        manager.notify(id, ID, notification)
        // Recording happens after notify, so the same final state is not announced twice.
        if (status.isFinal) remember(context, id, status.name)
    }

    fun message(context: Context, tag: String, orderId: String?, title: String, text: String, targetId: String?, eventType: String? = null) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return
        manager.notify(tag, ID, builder(context, tag, orderId, title, text, targetId, eventType).setAutoCancel(true).build())
    }

    private fun builder(context: Context, tag: String, orderId: String?, title: String, text: String, targetId: String?, eventType: String?): Notification.Builder {
        // A null orderId selects the promotions channel.
        val channel = if (orderId == null) PROMO else ORDER
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(channel, if (orderId == null) "Акции" else "Мои заказы", NotificationManager.IMPORTANCE_DEFAULT))
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, and the extras tell it which
        // order or target to open.
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("orders", orderId != null)
            .putExtra("orderId", orderId)
            .putExtra("targetId", targetId).putExtra("eventType", eventType)
        // VISIBILITY_PRIVATE hides the content on a secure lock screen.
        return Notification.Builder(context, channel).setSmallIcon(R.drawable.ic_orders).setContentTitle(title)
            .setContentText(text).setContentIntent(PendingIntent.getActivity(context, tag.hashCode(), open, FLAGS))
            .setShowWhen(false).setVisibility(Notification.VISIBILITY_PRIVATE)
    }

}
