/*
 * Checks the licence gate a new install meets at launch, with no plan selected beforehand. One
 * test chooses the free plan and restarts the app to see Home without the gate. The other sends an
 * activation code while StubServers is stopped, then retries once it is running and gets a
 * refusal, after which the user still goes on for free.
 */
package cloud.telsara.extractor.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServers

/** Jobs 1 to 3: the licence gate as the app starts. */
// A phone-sized screen: the default 320x470dp leaves list screens no room for their lists.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)

    @Before
    fun up() {
        StubServers.start()
        StubServers.reset()
    }

    @After
    fun down() {
        app.close()
    }

    @Test
    fun aNewInstallChoosesAPlanAndTheFreePlanIsRememberedAcrossARestart() {
        app.launch()
        app.waitFor("متابعة الاستخدام")
        app.click("المتابعة بالخطة المجانية")
        app.waitFor("استخراج الأرقام")

        // After the restart, Home must come up directly: the gate's text may not appear at all.
        app.restart()
        app.waitFor("استخراج الأرقام")
        assertTrue(rule.onAllNodesWithText("متابعة الاستخدام").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun anActivationCodeIsRefusedWithTheLicenceServersMessage() {
        app.launch()
        app.waitFor("متابعة الاستخدام")
        app.click("تفعيل باشتراك")
        app.waitFor("تفعيل التطبيق")
        rule.onNode(hasSetTextAction()).performTextInput("XBT-1234-5678-9ABC")
        // Stopping the servers makes the first activation attempt fail to connect, which shows the
        // verification error rather than a refusal.
        StubServers.stop()
        app.click("تفعيل")
        app.waitFor("تعذر التحقق من التفعيل")

        // With the servers back, retry sends the typed code once more.
        StubServers.start()
        app.click("إعادة المحاولة")
        // The stand-in holds no licence: LICENSE_NOT_FOUND, shown in the app's words.
        app.waitFor("كود التفعيل غير صحيح.")
        // Exactly one activation request is logged. The first attempt, made while StubServers was
        // stopped, never reached the log, so only the retry counts.
        assertEquals(1, StubServers.requests.count { it.endsWith("/api/mobile-tool/licenses/activate") })
        // Refused, the user can still go on for free.
        app.click("متابعة بدون تفعيل")
        app.waitFor("استخراج الأرقام")
    }
}
