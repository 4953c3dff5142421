package cloud.telsara.extractor.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

/** يبقي الشاشة مضاءة ما دام active صحيحاً ويعيد العلم السابق عند الخروج. */
@Composable
fun KeepScreenAwake(active: Boolean) {
    val view = LocalView.current
    DisposableEffect(view, active) {
        // Restoring the captured value rather than false keeps a flag set elsewhere.
        val previous = view.keepScreenOn
        if (active) view.keepScreenOn = true
        onDispose { view.keepScreenOn = previous }
    }
}
