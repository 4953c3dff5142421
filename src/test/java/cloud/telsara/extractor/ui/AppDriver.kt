package cloud.telsara.extractor.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import cloud.telsara.extractor.MainActivity
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app as its user does: MainActivity launched by its host, the system's document picker
 * answered with a file served by [Documents], the Compose tree read and clicked.
 */
internal class AppDriver(private val rule: ComposeTestRule) {
    /**
     * Stays null until launch; back and pickBackup use !! on it and fail before that.
     */
    var scenario: ActivityScenario<MainActivity>? = null

    fun launch(intent: Intent? = null) {
        // Registered again on every launch, including the one inside restart.
        Robolectric.setupContentProvider(Documents::class.java, Documents.AUTHORITY)
        // A supplied intent launches the activity with it; otherwise the default launch is used.
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    /** Closes the activity and launches it again: a new app process as far as the app's state goes. */
    fun restart() {
        scenario?.close()
        launch()
    }

    fun close() = scenario?.close()

    /**
     * Polls the tree for up to 30 seconds; waitUntil throws if no matching node appears in time.
     */
    fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the node with [text], scrolling it into view first when it sits in a scrolling container. */
    fun click(text: String, substring: Boolean = false) {
        val node = rule.onNodeWithText(text, substring = substring)
        // The node is scrolled only when it has a scrollable ancestor, since performScrollTo fails
        // outside a scrolling container.
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    /**
     * Goes through the dispatcher, so callbacks the app registered on it see the back press.
     */
    fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Taps "choose file" on Home and answers the OpenDocument request with [file]. */
    fun pickBackup(file: File) {
        click("اختيار الملف", substring = false)
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            var request = shadow.nextStartedActivityForResult
            // Skips other started activities until the OpenDocument request. If none is left,
            // nextStartedActivityForResult gives null and the test fails there.
            while (request.intent.action != Intent.ACTION_OPEN_DOCUMENT) request = shadow.nextStartedActivityForResult
            // Returns RESULT_OK with a Uri pointing at Documents, just as a real picker would
            // deliver it.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Documents.uriOf(file)))
        }
        // Waits until the app has handled the result before the next step reads the screen.
        rule.waitForIdle()
    }

    /** From Home: picks the backup, types the key, chooses the mode and starts. */
    fun extract(file: File, key: String, modeTitle: String) {
        pickBackup(file)
        // Types into the single node that accepts text input; onNode fails if there are none or
        // more than one.
        rule.onNode(hasSetTextAction()).performTextInput(key)
        click(modeTitle)
        click("بدء الاستخراج")
    }

    /** Serves files by absolute path as content:// documents with a display name and size. */
    class Documents : ContentProvider() {
        override fun onCreate() = true

        /**
         * The uri's path is the file's absolute path. Projection, selection and sort are ignored,
         * and the cursor always has exactly one row with the name and size.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val file = File(uri.path!!)
            return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file.name, file.length())) }
        }

        /**
         * Opened read-only, since the app only needs to read the backup.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            const val AUTHORITY = "cloud.telsara.extractor.test.documents"
            /**
             * The absolute path follows the authority directly, so uri.path is the file path that
             * query and openFile turn back into a File.
             */
            fun uriOf(file: File): Uri = Uri.parse("content://$AUTHORITY${file.absolutePath}")
        }
    }
}
