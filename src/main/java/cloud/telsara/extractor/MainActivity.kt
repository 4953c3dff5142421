/*
 * Hosts the Compose UI and turns intents from notifications into navigation requests for
 * TelsaRaApp. onCreate reads the launching intent only on a fresh start, and onNewIntent reads
 * later ones. Both write the same Compose state, which the app clears through its consumed
 * callback. The whole UI is laid out right-to-left.
 */
package cloud.telsara.extractor

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import cloud.telsara.extractor.notifications.NotificationNavigationRequest
import cloud.telsara.extractor.ui.TelsaRaApp
import cloud.telsara.extractor.ui.theme.TelsaRaTheme

class MainActivity : ComponentActivity() {

    /**
     * Kept in Compose state so a request arriving through onNewIntent recomposes TelsaRaApp. It is
     * set back to null once consumed, so it is not handled twice.
     */
    private val notificationRequestState = mutableStateOf<NotificationNavigationRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A re-created activity still holds the intent whose request was already handled.
        if (savedInstanceState == null) notificationRequestState.value = notificationRequestFrom(intent)

        setContent {
            TelsaRaTheme {
                // Forces right-to-left layout for all content, whatever the device locale.
                CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Rtl
                ) {
                    TelsaRaApp(
                        notificationRequest = notificationRequestState.value,
                        onNotificationRequestConsumed = {
                            notificationRequestState.value = null
                        }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the launching one.
        setIntent(intent)
        notificationRequestState.value = notificationRequestFrom(intent)
    }

    /**
     * Returns null when there is no action. Each field prefers the telsara_-prefixed extra and
     * falls back to the plain key. For example, extras "action"="open" and "notification_id"="7"
     * give id "7", action "open" and a null actionValue.
     */
    private fun notificationRequestFrom(intent: Intent?): NotificationNavigationRequest? {
        if (intent == null) return null

        // Without an action there is nothing to navigate to, so the id and value alone produce no
        // request.
        val action = intent.getStringExtra("telsara_notification_action")
            ?: intent.getStringExtra("action")
            ?: return null

        return NotificationNavigationRequest(
            notificationId = intent.getStringExtra("telsara_notification_id")
                ?: intent.getStringExtra("notification_id"),
            action = action,
            actionValue = intent.getStringExtra("telsara_notification_action_value")
                ?: intent.getStringExtra("action_value")
        )
    }
}
