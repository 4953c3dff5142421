/*
 * Shows ResultScreen for a single exported CSV and checks its two file actions through
 * Robolectric's activity shadow. Saving starts ACTION_CREATE_DOCUMENT, and the test answers with a
 * file URI and compares the written contents. Sharing starts a chooser around an ACTION_SEND
 * intent, whose stream must be the FileProvider URI for the exports path.
 */
package cloud.telsara.extractor.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cloud.telsara.extractor.processing.ExtractionResult
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: an exported file is saved where the user picks and shared through the FileProvider. */
@RunWith(RobolectricTestRunner::class)
class ResultScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aFileIsSavedWhereTheUserPicksAndSharedAsAContentUri() {
        val activity = rule.activity
        // The file sits in cacheDir/exports, the directory the shared URI below maps to.
        val csv = File(activity.cacheDir, "exports/telsara_contacts.csv").apply { parentFile!!.mkdirs(); writeText("Name,Phone\n+966500000001,+966500000001\n") }
        rule.setContent { ResultScreen(ExtractionResult(totalCount = 1, exportedCount = 1, csvFile = csv), {}, {}, {}, {}) }
        val shadow = shadowOf(activity)

        // onFirst takes the first of the nodes with this text.
        rule.onAllNodesWithText("حفظ").onFirst().performScrollTo().performClick()
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "telsara_contacts.csv", request.intent.action to request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val picked = File(activity.filesDir, "saved.csv")
        // A file URI stands for the location picked in the document UI, so the copy can be read
        // back directly.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The copy runs after the result arrives, so the test waits for the saved confirmation
        // before reading the file.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("تم حفظ الملف").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(csv.readText(), picked.readText())

        rule.onAllNodesWithText("مشاركة").onFirst().performScrollTo().performClick()
        @Suppress("DEPRECATION")
        val send = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // The content URI combines the app's FileProvider authority, the exports root and the file
        // name.
        assertEquals(listOf(Intent.ACTION_SEND, "text/csv", "content://cloud.telsara.extractor.fileprovider/exports/telsara_contacts.csv"), listOf(send.action, send.type, stream.toString()))
    }
}
