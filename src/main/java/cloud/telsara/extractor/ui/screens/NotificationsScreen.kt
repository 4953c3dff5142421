/*
 * Shows the notification list and lets the user open an item, mark everything read, or jump to the
 * system notification settings. NotificationsScreen only reads the list and counts unread items
 * for the subtitle and the mark-all button. Every change goes back through callbacks, and the
 * caller passes an updated list that triggers recomposition. openNotificationSettings is a plain
 * function the caller can use for onOpenSettings.
 */
package cloud.telsara.extractor.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cloud.telsara.extractor.notifications.HeroNotification
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.components.TelsaRaTopHeader
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaMuted
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaPrimaryDark
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun NotificationsScreen(
    notifications: List<HeroNotification>,
    onOpenNotification: (HeroNotification) -> Unit,
    onMarkAllRead: () -> Unit,
    onOpenSettings: () -> Unit,
    onBack: () -> Unit,
) {
    // This count drives both the subtitle text and whether the mark-all button is enabled. With 3
    // unread items the subtitle embeds 3; with 0 it switches to the all-read text and the button
    // is disabled.
    val unread = notifications.count { !it.read }
    Column(Modifier.fillMaxSize().background(TelsaRaBackground)) {
        TelsaRaTopHeader(icon = Icons.Rounded.ArrowBack, contentDescription = "العودة", onAction = onBack)
        PlatformPageTitle(
            title = "الإشعارات",
            subtitle = if (unread > 0) "لديك $unread إشعار غير مقروء" else "كل الإشعارات مقروءة"
        )
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onOpenSettings) { Text("فتح إعدادات الإشعارات") }; OutlinedButton(onClick = onMarkAllRead, enabled = unread > 0) { Icon(Icons.Outlined.DoneAll, contentDescription = null); Spacer(Modifier.size(6.dp)); Text("تحديد الكل كمقروء") }
        }
        // weight(1f) gives the list whatever height remains under the header and buttons.
        // navigationBarsPadding keeps the last card clear of the system navigation bar.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 18.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { Spacer(Modifier.height(4.dp)) }
            // When the list is empty, items() below adds nothing, so this card sits alone between
            // the top and bottom spacers.
            if (notifications.isEmpty()) {
                item {
                    SoftDashboardCard {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Outlined.NotificationsNone, contentDescription = null, modifier = Modifier.size(40.dp), tint = TelsaRaMuted)
                            Spacer(Modifier.height(10.dp))
                            Text("لا توجد إشعارات حالياً", color = TelsaRaNavy, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        }
                    }
                }
            }
            // Keying by id keeps each row's state tied to its notification when the list is
            // reordered or refreshed. Compose requires these keys to be unique, so two
            // notifications sharing an id make the list throw.
            items(notifications, key = { it.id }) { notification ->
                NotificationRow(notification) { onOpenNotification(notification) }
            }
            item { Spacer(Modifier.height(16.dp)) }
        }
    }
}

@Composable
private fun NotificationRow(notification: HeroNotification, onClick: () -> Unit) {
    // Unread items are highlighted and carry a dot; the whole card opens the notification.
    SoftDashboardCard(modifier = Modifier.clickable(onClick = onClick), highlighted = !notification.read) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // A read item's dot is painted in the background color, which hides it but keeps its 9
            // dp slot, so read and unread titles stay aligned.
            Box(
                Modifier
                    .padding(top = 7.dp)
                    .size(9.dp)
                    .background(if (notification.read) TelsaRaBackground else TelsaRaPrimaryDark, CircleShape)
            )
            Column(Modifier.weight(1f)) {
                Text(notification.title, color = TelsaRaNavy, fontWeight = if (notification.read) FontWeight.Medium else FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                if (notification.body.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(notification.body, color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(6.dp))
                // Locale.US keeps Western digits even on an Arabic-locale device. The timestamp is
                // shown in the device's default time zone, for example "2023/04/05 14:30", and a
                // new formatter is created on each recomposition.
                Text(
                    SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date(notification.sentAtMillis)),
                    color = TelsaRaMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Opens this app's page of the system notification settings.
 */
fun openNotificationSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, such as the
    // application context.
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
