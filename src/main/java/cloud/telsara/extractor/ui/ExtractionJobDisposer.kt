/*
 * Serves as a DisposableEffect result: on dispose it cancels whatever job the shared state holds,
 * doing nothing when null.
 */
package cloud.telsara.extractor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

class ExtractionJobDisposer(
    private val extractionJobState: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        extractionJobState.value?.cancel()
    }
}
