/*
 * Runs the whole app under Robolectric, through AppDriver and against StubServers, to check the
 * screens reached from the drawer and from a notification tap. Before each test, up starts and
 * resets the servers, selects the free plan so launch lands on Home, and empties FileProvider's
 * root cache. After each test, down closes the app and empties that cache again. Most tests go
 * Home, then openFromDrawer, then waitFor on the target screen. Intents the app starts, such as
 * the installer, a video or the unknown-sources settings, are read from Robolectric's queue of
 * started activities, often through nextStarted.
 */
package cloud.telsara.extractor.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import cloud.telsara.extractor.MainActivity
import cloud.telsara.extractor.notifications.HeroNotification
import cloud.telsara.extractor.notifications.NotificationAction
import cloud.telsara.extractor.notifications.NotificationStore
import cloud.telsara.extractor.subscription.SubscriptionPreferenceStore
import cloud.telsara.extractor.update.UpdateCheckResult
import cloud.telsara.extractor.update.UpdateManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServers

/** Jobs 11 to 18 as the drawer and a tapped notification reach them; 13, 14 and 16 in full. */
// A phone-sized screen: the default 320x470dp leaves list screens no room for their lists.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppNavigationTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * One AppDriver per test instance: it launches and closes the app, and its scenario is the
     * activity nextStarted reads from.
     */
    private val app = AppDriver(rule)
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun up() {
        StubServers.start()
        // Reset runs on every test, after start, so state an earlier test left in StubServers,
        // such as balances or logged requests, does not carry over.
        StubServers.reset()
        // With a plan already chosen, launch skips the plan gate that AppStartTest meets and goes
        // straight to Home.
        SubscriptionPreferenceStore(context).selectFreePlan()
        // Cleared both before and after, so a cached root from an earlier sandbox never resolves
        // this test's FileProvider URIs.
        forgetFileProviderRoots()
    }

    @After
    fun down() {
        app.close()
        forgetFileProviderRoots()
    }

    // FileProvider keeps its roots in a static cache, which outlives a test's data dirs in a reused sandbox.
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * Waits for Home first because the menu button is looked up by its content description and may
     * not be there yet. Callers must therefore be on Home or heading there.
     */
    private fun openFromDrawer(entry: String) {
        app.waitFor("استخراج الأرقام")
        rule.onNodeWithContentDescription("القائمة").performClick()
        app.click(entry)
    }

    /** Pops started activities up to the first with [action]. */
    private fun nextStarted(action: String): Intent {
        var started: Intent? = null
        app.scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Discards every queued intent until one has the wanted action. If the queue runs out
            // first, nextStartedActivity yields null and the !! throws, which fails the test.
            do { started = shadow.nextStartedActivity } while (started!!.action != action)
        }
        return started!!
    }

    @Test
    fun plansShowTheBackendsPlansAndLeadToContactUsAndActivation() {
        // A balance of 3 makes the plans screen's usage line read "0 من 3", which the test then
        // waits for.
        StubServers.backend.giveBalance(null, 3)
        app.launch()
        openFromDrawer("الخطط والاشتراك")
        app.waitFor("0 من 3")
        rule.onNodeWithText("الخطة المجانية").assertExists()
        rule.onNodeWithText("الخطة السنوية").assertExists()
        rule.onNodeWithText("الخطة مدى الحياة").assertExists()
        // Several plans carry a buy button. onFirst takes the first one, and performScrollTo
        // brings it into view below the plan cards.
        rule.onAllNodesWithText("شراء الخطة").onFirst().performScrollTo().performClick()
        app.waitFor("يسعدنا مساعدتك بخصوص تطبيق هيروبوت")

        // Back returns to Home, so the drawer is reopened before the activation button is tried.
        app.back()
        openFromDrawer("الخطط والاشتراك")
        rule.onAllNodesWithText("تفعيل").onFirst().performScrollTo().performClick()
        app.waitFor("تفعيل التطبيق")
    }

    @Test
    fun anUpdateIsDownloadedVerifiedAndOfferedForInstall() {
        app.launch()
        openFromDrawer("التحديثات")
        app.waitFor("يتوفر تحديث جديد")
        rule.onNodeWithText("الإصدار 0.6.0").assertExists()

        // A package changed on the way fails its SHA-256 check and is not offered (asked of the screen's
        // UpdateManager directly: under the Compose test rule the screen's toast may resume off the main thread).
        StubServers.updates.tamper = true
        val manager = UpdateManager(context)
        // The cast throws if checkLatest answers anything but Available, so the test also fails
        // when no update is offered.
        val offered = (runBlocking { manager.checkLatest() } as UpdateCheckResult.Available).update
        val refused = runBlocking { manager.download(offered) {} }
        // download reports failure through the Result it returns, not by throwing, so the refusal
        // is read from exceptionOrNull.
        assertEquals("فشل التحقق من سلامة ملف التحديث. لم يتم فتح ملف التثبيت.", refused.exceptionOrNull()?.message)
        // Tamper is switched off again so the screen's own download below passes its check.
        StubServers.updates.tamper = false
        // The stand-in logs each request before it answers: holding its log holds the package, so the progress shows.
        synchronized(StubServers.requests) {
            app.click("تحديث الآن")
            app.waitFor("جاري تنزيل التحديث: 0%")
        }
        // Once the synchronized block ends, StubServers can answer, and the download runs to its
        // verified end.
        app.waitFor("تم تنزيل الإصدار 0.6.0 والتحقق من سلامته.")

        // Installing from unknown sources is not yet allowed: the app asks for it first, then opens the installer.
        app.scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            val settings = shadow.nextStartedActivityForResult.intent
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            // Permission is granted before the result is delivered, so the app finds installs
            // allowed when it handles RESULT_OK.
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            shadow.receiveResult(settings, Activity.RESULT_OK, null)
        }
        // Lets the activity handle the result before the started-activity queue is read.
        rule.waitForIdle()
        val install = nextStarted(Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The URI combines the app's FileProvider authority, the updates root and the versioned
        // file name. It only resolves with a fresh root cache.
        assertEquals("content://cloud.telsara.extractor.fileprovider/updates/TelsaRa-0.6.0.apk", install.data.toString())
    }

    @Test
    fun tutorialsListThePublishedOnesRefreshAndOpenTheirVideo() {
        app.launch()
        openFromDrawer("الشروحات")
        app.waitFor("الحصول على مفتاح النسخة الاحتياطية")
        rule.onNodeWithText("البدء مع التطبيق").assertExists()
        // This tutorial is absent, so only the published ones are listed.
        rule.onNodeWithText("الحفظ في جهات اتصال جوجل").assertDoesNotExist()

        app.click("تحديث الشروحات")
        // Log entries start with the status and method and end with the path, so this waits for a
        // successful GET of the tutorials list.
        rule.waitUntil(30_000) { StubServers.requests.any { it.startsWith("200 GET") && it.endsWith("/api/mobile-tool/tutorials") } }
        // The refresh button shows again once the reload has finished.
        app.waitFor("تحديث الشروحات")

        app.click("الحصول على مفتاح النسخة الاحتياطية")
        assertEquals("https://www.youtube.com/watch?v=telsara-key", nextStarted(Intent.ACTION_VIEW).data.toString())
    }

    @Test
    fun everyDrawerEntryOpensItsScreenAndBackReturnsHome() {
        app.launch()
        app.waitFor("استخراج الأرقام")
        // linkedMapOf keeps insertion order, so the entries are always visited in the same
        // sequence. Each pairs a drawer label with text found only on its screen.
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
        // Every round starts and ends on Home, so a screen whose back fails stops the loop at that
        // entry.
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
        // The two extras carry the notification's id and its action name, as a tapped notification
        // would deliver them.
        val tap = Intent(context, MainActivity::class.java)
            .putExtra("telsara_notification_id", "offer-1")
            .putExtra("telsara_notification_action", "subscription")

        app.launch(tap)
        app.waitFor("اختر خطتك")
        // Reads the store afresh after launch, so the read flag must have been persisted by the
        // app, not just shown.
        assertTrue(NotificationStore(context).all().single { it.id == "offer-1" }.read)
        app.back()
        app.waitFor("استخراج الأرقام")
    }
}
