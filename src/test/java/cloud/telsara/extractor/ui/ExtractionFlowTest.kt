/*
 * Drives extraction end to end on a backup that TestBackups writes before every test. It goes from
 * picking the backup and key through mode, groups, country filter and naming to the exported CSV,
 * VCF and XLSX files in cacheDir/exports. The tests vary what StubServers grants: a paid plan, a
 * free balance of 0 then 2, or an unsupported file and a wrong key. They check file contents, the
 * stored ExtractionSessionStore summary and the balance used. A restart must bring the last result
 * back.
 */
package cloud.telsara.extractor.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cloud.telsara.extractor.mobile.TrialIdentityProvider
import cloud.telsara.extractor.processing.ExtractionMode
import cloud.telsara.extractor.session.ExtractionSessionStore
import cloud.telsara.extractor.subscription.SubscriptionPreferenceStore
import cloud.telsara.extractor.testing.TestBackups
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StubServers

/** Jobs 4 to 11: from Home through decryption, sources, countries and naming to the files, and back after a restart. */
// A phone-sized screen: the default 320x470dp leaves list screens no room for their lists.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExtractionFlowTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set in up for every test; its groups and numbers are what the exports are checked against.
     */
    private lateinit var backup: TestBackups.Backup

    @Before
    fun up() {
        StubServers.start()
        StubServers.reset()
        SubscriptionPreferenceStore(context).selectFreePlan()
        backup = TestBackups.write(File(context.filesDir, "backups"))
    }

    @After
    fun down() {
        app.close()
    }

    /**
     * Drops the header row, so an export with no contacts gives an empty list.
     */
    private fun csvLines() = File(context.cacheDir, "exports/telsara_contacts.csv").readLines().drop(1)

    /**
     * Sorted so comparisons do not depend on listing order. The !! fails the test if the exports
     * directory is missing.
     */
    private fun exportedFiles() = File(context.cacheDir, "exports").list()!!.sorted()

    @Test
    fun chosenGroupsGoThroughCountriesAndTheSavedNamingIntoTheFiles() {
        // The backend answers this device with its paid plan: groups and advanced naming unlocked, every number granted.
        StubServers.backend.setPaid(null)
        app.launch()
        app.waitFor("استخراج الأرقام")
        // Naming settings from the drawer are saved and used by the next export.
        rule.onNodeWithContentDescription("القائمة").performClick()
        app.click("إعدادات التسمية")
        app.click("تسمية متسلسلة")
        // Fields are found by their current text, so each match must run before that text is
        // replaced.
        rule.onNode(hasSetTextAction() and hasText("البادئة")).performTextReplacement("زبون")
        // Typing 4 after the 3 shown gives "34": the typed digit replaces the shown one.
        rule.onNode(hasSetTextAction() and hasText("الخانات")).performTextReplacement("34")
        app.click("حفظ إعدادات التسمية")
        app.waitFor("استخراج الأرقام")
        app.extract(backup.file, TestBackups.KEY_HEX, ExtractionMode.GROUPS.title)

        app.waitFor("اختيار المجموعات")
        app.click(TestBackups.GROUP_NAME)
        // Matched by substring because the continue button's label goes on past these words.
        app.click("متابعة بـ", substring = true)
        app.waitFor("فلترة الدول")
        app.click("متابعة بكل الدول")
        app.waitFor("اختر أسماء جهات الاتصال قبل إنشاء الملف")
        app.click("إنشاء ملف CSV")

        app.waitFor("تم تجهيز الملفات")
        val group = backup.groups.getValue(TestBackups.GROUP_NAME).sorted()
        // Names are prefix, space and the counter padded to 4 digits. For example, i = 0 gives
        // "زبون 0001" beside the group's smallest number.
        assertEquals(group.mapIndexed { i, number -> "زبون 000${i + 1},$number" }, csvLines())
        assertTrue(File(context.cacheDir, "exports/telsara_contacts.vcf").readText().contains("FN:زبون 0001"))
        // The stored summary counts every number in the chosen group.
        assertEquals(group.size, ExtractionSessionStore(context).summary()!!.count)
        // The paid plan adds the XLSX file to the CSV and VCF.
        assertEquals(listOf("telsara_contacts.csv", "telsara_contacts.vcf", "telsara_contacts.xlsx"), exportedFiles())
    }

    @Test
    fun aFreeUserGetsWhatTheBalanceGrantsAndTheResultComesBackAfterARestart() {
        app.launch()
        app.waitFor("استخراج الأرقام")
        app.extract(backup.file, TestBackups.KEY_HEX, ExtractionMode.ALL.title)
        app.waitFor("فلترة الدول")
        // Without advanced naming there is no naming step: the numbers are their own names.
        app.click("متابعة بكل الدول")
        app.waitFor("نتيجة محدودة")
        // With no balance on the free plan, none of the 4 numbers are exported, and the CSV holds
        // only its header.
        app.waitFor("تم تصدير 0 من 4 رقم", substring = true)
        assertEquals(emptyList<String>(), csvLines())
        // The free plan has export_csv and export_vcf but not export_excel.
        assertEquals(listOf("telsara_contacts.csv", "telsara_contacts.vcf"), exportedFiles())

        // A new process forgets the result; the backend then gives this device two contacts.
        app.click("بدء عملية جديدة")
        // The first tap opens a confirmation that shows the same label. The last node with that
        // text is the one that confirms.
        rule.onAllNodesWithText("بدء عملية جديدة").onLast().performClick()
        app.waitFor("استخراج الأرقام")
        // The confirmed new process has cleared the stored summary.
        assertNull(ExtractionSessionStore(context).summary())
        StubServers.backend.giveBalance(null, 2)
        app.click("بدء الاستخراج")
        app.waitFor("فلترة الدول")
        app.click("متابعة بكل الدول")
        app.waitFor("تم تصدير 2 من 4 رقم", substring = true)
        // The two granted numbers are the smallest two after sorting. With no naming step, each
        // CSV row is the number twice.
        val granted = backup.allNumbers.sorted().take(2)
        assertEquals(granted.map { "$it,$it" }, csvLines())
        // The backend recorded 2 contacts used against this device's trial id.
        assertEquals(2, StubServers.backend.used(TrialIdentityProvider(context).trialDeviceId()))

        // Files are deleted before the restart, so matching contents afterwards means the app
        // rebuilt them from the saved session.
        File(context.cacheDir, "exports").deleteRecursively()
        app.restart()
        app.waitFor("تم تصدير 2 من 4 رقم", substring = true)
        assertEquals(granted.map { "$it,$it" }, csvLines())
        assertEquals(listOf("telsara_contacts.csv", "telsara_contacts.vcf"), exportedFiles())
    }

    @Test
    fun anUnsupportedFileIsRefusedAndAWrongKeyEndsOnTheErrorScreen() {
        app.launch()
        app.waitFor("استخراج الأرقام")
        app.pickBackup(File(context.filesDir, "notes.txt").apply { writeText("x") })
        // The file is refused with a toast and nothing else happens, so the key field below is
        // still on Home.
        assertEquals("الملف غير مدعوم. اختر نسخة احتياطية بصيغة crypt14 أو crypt15.", ShadowToast.getTextOfLatestToast())

        val key = rule.onNode(hasSetTextAction())
        key.performTextInput("abc")
        // The counter reports typed length against the 64 characters required.
        app.waitFor("طول المفتاح 3 من 64 خانة.")
        // Emptied so the typed "abc" does not stay ahead of the key given next.
        key.performTextClearance()
        // This 64-character key does not match the backup's, so decryption fails.
        app.extract(backup.file, "0".repeat(64), ExtractionMode.ALL.title)

        app.waitFor("تعذر فك التشفير", substring = true)
        app.click("المحاولة مجدداً")
        app.waitFor("استخراج الأرقام")
    }
}
