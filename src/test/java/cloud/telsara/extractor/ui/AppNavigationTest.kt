package cloud.telsara.extractor.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cloud.telsara.extractor.MainActivity
import cloud.telsara.extractor.notifications.HeroNotification
import cloud.telsara.extractor.notifications.NotificationAction
import cloud.telsara.extractor.notifications.NotificationStore
import cloud.telsara.extractor.subscription.SubscriptionPreferenceStore
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServers

/** Jobs 11 to 18 as the drawer and a tapped notification reach them. */
// A phone-sized screen: the default 320x470dp leaves list screens no room for their lists.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppNavigationTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun up() {
        StubServers.start()
        StubServers.reset()
        SubscriptionPreferenceStore(context).selectFreePlan()
    }

    @After
    fun down() {
        app.close()
    }

    @Test
    fun everyDrawerEntryOpensItsScreenAndBackReturnsHome() {
        app.launch()
        app.waitFor("استخراج الأرقام")
        val screens = linkedMapOf(
            "الإشعارات" to "تحديد الكل كمقروء",
            "الخطط والاشتراك" to "اختر خطتك",
            "إعدادات التسمية" to "حدد طريقة التسمية الافتراضية للعمليات القادمة",
            "Google Contacts" to "استبعاد المحفوظ مسبقاً وحفظ الأرقام الجديدة مباشرة",
            "تقسيم ملف VCF" to "عدد جهات الاتصال في كل جزء",
            "الشروحات" to "شروحات مختصرة تساعدك على استخدام هيروبوت بسهولة",
            "التحديثات" to "استعرض التحديثات المتاحة وثبّتها بأمان",
            "تواصل معنا" to "يسعدنا مساعدتك بخصوص تطبيق هيروبوت",
        )
        screens.forEach { (entry, shown) ->
            rule.onNodeWithContentDescription("القائمة").performClick()
            app.click(entry)
            app.waitFor(shown)
            app.back()
            app.waitFor("استخراج الأرقام")
        }
    }

    @Test
    fun aNotificationRequestOpensItsScreenAndMarksItRead() {
        NotificationStore(context).upsert(HeroNotification("offer-1", "عرض جديد", "خصم", action = NotificationAction.SUBSCRIPTION))
        val tap = Intent(context, MainActivity::class.java)
            .putExtra("telsara_notification_id", "offer-1")
            .putExtra("telsara_notification_action", "subscription")

        app.launch(tap)
        app.waitFor("اختر خطتك")
        assertTrue(NotificationStore(context).all().single { it.id == "offer-1" }.read)
        app.back()
        app.waitFor("استخراج الأرقام")
    }
}
