/*
 * Tests VCF splitting two ways: through the app's drawer under Robolectric, where the test answers
 * the system open and save pickers itself, and by calling splitVcfToZip directly on in-memory
 * streams. The drawer test starts and resets the stub servers and picks the free plan before
 * launch, and each answer() call must follow the click that opens its picker. unzip() reads the
 * results back so the tests can check part names, cards per part and exact bytes.
 */
package cloud.telsara.extractor.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cloud.telsara.extractor.subscription.SubscriptionPreferenceStore
import cloud.telsara.extractor.ui.AppDriver
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

/** Job 18: the VCF splitter, through the app and through its splitting rules. */
@RunWith(RobolectricTestRunner::class)
class VcfSplitterTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Builds one CRLF-terminated vCard; the index ends both the name and the phone digits, so
     * every card differs, and [extra] lands just before the TEL line.
     */
    private fun card(index: Int, extra: String = "") =
        "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:عميل $index\r\n${extra}TEL;TYPE=CELL:+96650000000$index\r\nEND:VCARD\r\n"

    /**
     * Gives each entry's name and UTF-8 text in zip order; readBytes stops at the end of the
     * current entry, and the sequence ends when nextEntry gives null.
     */
    private fun unzip(bytes: ByteArray): List<Pair<String, String>> = ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        generateSequence { zip.nextEntry }.map { it.name to zip.readBytes().toString(Charsets.UTF_8) }.toList()
    }

    @Test
    fun theDrawerSplitterSavesAZipOfThePartsWhereTheUserPicks() {
        val context: Context = ApplicationProvider.getApplicationContext()
        StubServers.start()
        StubServers.reset()
        SubscriptionPreferenceStore(context).selectFreePlan()
        // 3,001 cards make two parts, the second holding card 3,001 alone, as checked below; the
        // name clients.vcf is the base for the zip and part names.
        val vcf = File(context.filesDir, "clients.vcf").apply { writeText((1..3_001).joinToString("") { card(it) }) }
        val zip = File(context.filesDir, "picked.zip")
        val app = AppDriver(rule)
        app.launch()
        app.waitFor("استخراج الأرقام")
        rule.onNodeWithContentDescription("القائمة").performClick()
        app.click("تقسيم ملف VCF")
        app.click("اختيار ملف VCF")
        answer(app, Intent.ACTION_OPEN_DOCUMENT, AppDriver.Documents.uriOf(vcf))
        app.click("تقسيم وحفظ ملف ZIP")
        assertEquals("clients_split.zip", answer(app, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(zip)).getStringExtra(Intent.EXTRA_TITLE))
        app.waitFor("تم حفظ 3,001 جهة اتصال في 2 ملف", substring = true)

        val entries = unzip(zip.readBytes())
        assertEquals(listOf("clients_part_001.vcf", "clients_part_002.vcf"), entries.map { it.first })
        assertEquals(card(3_001), entries[1].second)
        app.close()
    }

    /** Answers the app's next request for [action] with [uri], as the system picker would; returns the request. */
    private fun answer(app: AppDriver, action: String, uri: Uri): Intent {
        var request: Intent? = null
        app.scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            var started = shadow.nextStartedActivityForResult
            // Skips requests started with other actions; if none matches, the queue runs out,
            // nextStartedActivityForResult gives null and the loop throws.
            while (started.intent.action != action) started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
            request = started.intent
        }
        // Lets the app handle the result before the caller checks the screen or the saved file.
        rule.waitForIdle()
        return request!!
    }

    @Test
    fun cardsStayWholeInNumberedPartsAndTheLastPartIsShorter() {
        // Card 2 holds a nested AGENT card and a folded line; blank lines sit between cards.
        val nested = "AGENT:\r\nBEGIN:VCARD\r\nFN:وكيل\r\nEND:VCARD\r\nNOTE:سطر طويل\r\n  يكمل هنا\r\n"
        // Seven cards at three per part give parts of 3, 3 and 1.
        val cards = (1..7).map { if (it == 2) card(it, nested) else card(it) }
        // The input starts with a byte order mark and has a blank line between cards; the content
        // check below shows the blank lines are not written and the mark stays at the front.
        val input = "\uFEFF" + cards.joinToString("\r\n")
        val zipped = ByteArrayOutputStream()

        val result = splitVcfToZip(ByteArrayInputStream(input.toByteArray()), zipped, partSize = 3, baseName = "hero")

        assertEquals(VcfSplitResult(contactCount = 7, partCount = 3), result)
        val entries = unzip(zipped.toByteArray())
        assertEquals(listOf("hero_part_001.vcf", "hero_part_002.vcf", "hero_part_003.vcf"), entries.map { it.first })
        // Counts top-level cards only: the nested AGENT card has no VERSION line after BEGIN, and
        // trimming the mark lets the first card of part 1 count.
        assertEquals(listOf(3, 3, 1), entries.map { entry -> entry.second.split("END:VCARD\r\n").count { it.trimStart('\uFEFF').startsWith("BEGIN:VCARD\r\nVERSION") } })
        // Every card comes out byte for byte, in order, with nothing cut or added.
        assertEquals("\uFEFF" + cards.joinToString(""), entries.joinToString("") { it.second })
        assertTrue(entries[0].second.contains(nested))
    }

    @Test(expected = IllegalArgumentException::class)
    fun aFileWithoutCardsIsRefused() {
        // Comma-separated text holds no BEGIN:VCARD, so the split must throw
        // IllegalArgumentException.
        splitVcfToZip(ByteArrayInputStream("name,phone\r\nعميل,+966500000001\r\n".toByteArray()), ByteArrayOutputStream(), partSize = 3_000)
    }
}
