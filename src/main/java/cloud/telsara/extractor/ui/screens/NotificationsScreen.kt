package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state: marking read and opening settings happen only in the callbacks. The icon is
 * decorative because the adjacent text labels the button.
 */
@Composable
fun NotificationsScreen(onOpenSettings: () -> Unit, onMarkAllRead: () -> Unit) { OutlinedButton(onClick = onOpenSettings) { Text("فتح إعدادات الإشعارات") }; OutlinedButton(onClick = onMarkAllRead) { Icon(Icons.Outlined.DoneAll, contentDescription = null); Spacer(Modifier.size(6.dp)); Text("تحديد الكل كمقروء") } }
