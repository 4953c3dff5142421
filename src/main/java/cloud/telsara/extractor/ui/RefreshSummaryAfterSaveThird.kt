package cloud.telsara.extractor.ui

import androidx.compose.runtime.MutableState
import cloud.telsara.extractor.session.ExtractionSessionStore
import cloud.telsara.extractor.session.ExtractionSessionSummary

/**
 * Callers run this on Dispatchers.Main, so the state write happens there.
 */
internal suspend fun refreshSummaryAfterSaveThird(
    sessionStore: ExtractionSessionStore,
    sessionSummary: MutableState<ExtractionSessionSummary?>
) {
    sessionSummary.value = sessionStore.summary()
}
