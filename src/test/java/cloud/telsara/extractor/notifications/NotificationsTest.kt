/*
 * Tests notification delivery under Robolectric. NotificationSyncManager pulls the feed for this
 * device from the stub server into NotificationStore and registers the FCM token under the device
 * code. TelsaRaFirebaseMessagingService stores an incoming push and posts a system notification.
 * The stubs are reset before each test, and each test reads the store again to see what was
 * persisted.
 */
package cloud.telsara.extractor.notifications

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cloud.telsara.extractor.license.DeviceIdentityProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class NotificationsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun up() {
        StubServers.start()
        StubServers.reset()
    }

    @Test
    fun silentSyncRegistersThePushTokenAndStoresThisDevicesFeed() {
        // The stub feed and the token registry are both keyed by this device code, so the item
        // added for "HB-ANDROID-OTHER" must not reach the store.
        val deviceCode = DeviceIdentityProvider().getDeviceProfile().deviceCode
        StubServers.notifications.add(deviceCode, "n-mine", "رسالة لك", "نص", NotificationAction.URL, "https://example.com")
        StubServers.notifications.add("HB-ANDROID-OTHER", "n-other", "لغيرك", "نص")
        // This entry is stored locally as already read. The sync must keep read = true for it even
        // though the feed also carries this id.
        NotificationStore(context).upsert(HeroNotification("n-2025-06-update", "إصدار جديد متاح", "", read = true))

        runBlocking { NotificationSyncManager(context).syncSilently() }

        val stored = NotificationStore(context).all()
        // The ids n-2025-06-offer and n-2025-06-welcome are not added by the test, so they come
        // from the stub feed. The other device's item is absent.
        assertEquals(listOf("n-mine", "n-2025-06-offer", "n-2025-06-update", "n-2025-06-welcome"), stored.map { it.id })
        assertEquals(NotificationAction.URL to "https://example.com", stored.first().action to stored.first().actionValue)
        assertEquals(listOf(false, false, true, false), stored.map { it.read })
        // The token that FirebaseMessaging hands out in the test must be the one the sync
        // registered for this device code.
        assertEquals(FirebaseMessaging.getInstance().token.result, StubServers.notifications.tokenOf(deviceCode))
    }

    @Test
    fun aReceivedPushIsStoredAndPosted() {
        // create() runs the service's onCreate, as the system would before it delivers messages.
        val service = Robolectric.buildService(TelsaRaFirebaseMessagingService::class.java).create().get()

        // The action " Subscription " is trimmed and mapped to SUBSCRIPTION regardless of case,
        // and sent_at is parsed into epoch milliseconds. The title and body come from the
        // notification part, and actionValue stays null.
        service.onMessageReceived(
            RemoteMessage(
                data = mapOf("notification_id" to "push-7", "action" to " Subscription ", "sent_at" to "2025-06-20T10:00:00Z"),
                notification = RemoteMessage.Notification(title = "عرض جديد", body = "خصم على الخطة السنوية"),
            )
        )

        val item = NotificationStore(context).all().single()
        assertEquals(HeroNotification("push-7", "عرض جديد", "خصم على الخطة السنوية", NotificationAction.SUBSCRIPTION, null, 1750413600000L), item)
        val manager = context.getSystemService(NotificationManager::class.java)
        // single() also asserts that exactly one system notification was posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("عرض جديد", shadowOf(posted).contentTitle)
        assertFalse(item.read)
    }
}
