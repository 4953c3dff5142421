/*
 * Receives push messages, stores each one as an in-app notification and posts a matching system
 * notification that reopens the main activity. Refreshed tokens are passed to the sync manager on
 * a background coroutine. Fields in the message's data map take precedence over the notification
 * payload. Fallbacks ensure that title, body, id and timestamp are never null. The stored item and
 * the system notification share one id, which also sets the request code for the tap intent.
 */
package cloud.telsara.extractor.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import cloud.telsara.extractor.MainActivity
import cloud.telsara.extractor.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TelsaRaFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob stops one failed token registration from cancelling later launches in the same
     * scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        serviceScope.launch {
            NotificationSyncManager(applicationContext).registerToken(token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // Blank or whitespace-only values count as missing, so they fall through to the
        // notification payload and then to a fixed default title.
        val title = data["title"]?.trim()?.takeIf { it.isNotBlank() }
            ?: message.notification?.title?.trim()?.takeIf { it.isNotBlank() }
            ?: "هيروبوت"
        val body = data["body"]?.trim()?.takeIf { it.isNotBlank() }
            ?: message.notification?.body?.trim().orEmpty()
        // The sender's id is preferred, so a repeated delivery reaches upsert with the same id. A
        // random UUID makes each fallback delivery distinct.
        val notificationId = data["notification_id"]?.trim()?.takeIf { it.isNotBlank() }
            ?: message.messageId
            ?: UUID.randomUUID().toString()
        val action = NotificationAction.normalize(data["action"])
        val actionValue = data["action_value"]?.trim()?.takeIf { it.isNotBlank() }
        // An ISO-8601 instant in sent_at wins. If it does not parse, the message's send time is
        // used, and if that is zero, the current clock time is used.
        val createdAt = parseSentAt(data["sent_at"]) ?: message.sentTime.takeIf { it > 0L } ?: System.currentTimeMillis()

        val item = HeroNotification(
            notificationId,
            title,
            body,
            action,
            actionValue,
            createdAt
        )

        NotificationStore(applicationContext).upsert(item)
        showSystemNotification(
            notificationId = notificationId,
            title = title,
            body = body,
            action = action,
            actionValue = actionValue
        )
    }

    private fun showSystemNotification(
        notificationId: String,
        title: String,
        body: String,
        action: String?,
        actionValue: String?
    ) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not reset the user's settings for it, so
        // calling this on every message is harmless.
        val channel = NotificationChannel(
            "telsara_general_notifications",
            "إشعارات هيروبوت",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "التحديثات والمزايا والتنبيهات المهمة من هيروبوت"
        }
        manager.createNotificationChannel(channel)

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("telsara_notification_id", notificationId)
            putExtra("telsara_notification_action", action)
            // The action extra is set even when it is null, but the action value is added only
            // when present.
            if (actionValue != null) putExtra("telsara_notification_action_value", actionValue)
        }
        // Clearing the sign bit keeps the code non-negative; for example, a hash of -5
        // (0xFFFFFFFB) becomes 2147483643. The same id always gives the same code, so a repeat
        // replaces its earlier notification, and FLAG_UPDATE_CURRENT refreshes the intent extras.
        val requestCode = notificationId.hashCode() and 0x7fffffff
        val pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.telsara_logo)
        val notification = NotificationCompat.Builder(this, "telsara_general_notifications")
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(largeIcon)
            .setColor(ContextCompat.getColor(this, R.color.notification_accent))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(body)
            )
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        manager.notify(requestCode, notification)
    }

    private fun parseSentAt(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        // Any parse failure becomes null, which lets the caller fall back to the send time.
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    }
}
