// The README's start command (`mvn -Pstart test`), not a test of the app: with the stand-in servers of
// stubs/servers up, it launches MainActivity under Robolectric as a launch would, waits until the
// screen settles (splash, then the first screen), saves target/start-screen.png and prints the
// screen's texts and the requests the stand-ins answered.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cloud.telsara.extractor.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StubServers.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView

        // Startup work runs on IO threads and posts back to the main looper; the screen has settled
        // once its texts stay the same for several rounds.
        var texts = emptyList<String>()
        var steady = 0
        for (round in 1..80) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
            val now = screenTexts(decor)
            steady = if (now == texts && now.isNotEmpty()) steady + 1 else 0
            texts = now
            if (steady >= 8) break
        }

        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File(StubServers.stubsDir.absoluteFile.parentFile, "start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Screenshot: ${png.absolutePath} (${decor.width}x${decor.height})")
        println("Screen texts:")
        texts.forEach { println("  $it") }
        println("Stand-in requests:")
        StubServers.requests.toList().forEach { println("  $it") }
    }

    private fun screenTexts(view: View): List<String> = when {
        view is RootForTest -> buildList { collect(view.semanticsOwner.unmergedRootSemanticsNode, this) }
        view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        val config = node.config
        config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
        node.children.forEach { collect(it, out) }
    }
}
